/*
 * Polls the endpoint at the bracketed IPv6 loopback address on the given port through
 * pollEndpoint, ignoring the scope passed to invoke.
 */
package com.intellij.javascript.debugger.common.browser

import io.ktor.client.HttpClient
import java.net.URI
import kotlinx.coroutines.CoroutineScope

internal class AwaitBrowserEndpointPollDevToolsEndpointIpv6Closure2x1(
  private val client: HttpClient,
  private val port: Int,
) : suspend (CoroutineScope) -> Result<URI> {
    override suspend fun invoke(scope: CoroutineScope): Result<URI> {
        return pollEndpoint(client, "[::1]", port)
    }
}
