/*
 * Resolves the browser DevTools URI by racing the pending devToolsUri against a poll of localhost
 * on the TCP transport's port. Whichever yields first is returned, and the scope's children are
 * then cancelled.
 */
package com.intellij.javascript.debugger.common.browser

import io.ktor.client.HttpClient
import java.net.URI
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.selects.select

internal class AwaitBrowserEndpointAwaitBrowserEndpointClosure2x1(
  private val devToolsUri: Deferred<URI>,
  private val transport: CdpTransportType.TcpSocket,
  private val client: HttpClient,
) : suspend (CoroutineScope) -> URI {
    override suspend fun invoke(scope: CoroutineScope): URI {
        // The first source to yield a URI wins; the remaining children are cancelled afterwards
        return select<URI> {
            devToolsUri.onAwait { it }
            // Port 0 skips the poll, which leaves devToolsUri as the only clause in the select.
            if (transport.port != 0) {
                scope.async(CoroutineName("DevTools URI HTTP poll")) {
                    pollDevToolsEndpoint(client, "localhost", transport.port)
                }.onAwait { it }
            }
        }.also {
            // Stops the poll if devToolsUri won, and also cancels any other children of the scope.
            scope.coroutineContext.cancelChildren()
        }
    }
}
