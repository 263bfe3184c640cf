/*
 * Ignores the Result it is given and always returns the IPv6 Deferred captured at construction,
 * whatever that argument holds.
 */
package com.intellij.javascript.debugger.common.browser

import java.net.URI
import kotlinx.coroutines.Deferred

internal class AwaitBrowserEndpointPollDevToolsEndpointWinnerClosure2x1x2(
  private val ipv6: Deferred<Result<URI>>,
) : suspend (Result<URI>) -> Deferred<Result<URI>> {
    override suspend fun invoke(result: Result<URI>): Deferred<Result<URI>> = ipv6
}
