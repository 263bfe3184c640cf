/*
 * Opens a WebSocket session to the given endpoint and bridges it to two channels that the caller's
 * block uses through a CdpTransport. One coroutine wraps each incoming text frame as a CdpMessage
 * and sends it to the input channel. A second coroutine writes each message from the output
 * channel to the socket. Both run in one scope with the block, are cancelled once it ends, and the
 * channels and socket are closed on success and on failure.
 */
package com.intellij.javascript.debugger.common.browser

import com.intellij.javascript.debugger.common.JavascriptDebuggerSharedBundle
import com.intellij.openapi.diagnostic.logger
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.websocket.ClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import io.ktor.websocket.send
import java.net.URI
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting

private val LOG = logger<CdpTransportFile>()

/**
 * Connects to [endpointUri] and runs [body] with a [CdpTransport] over it. Connection timeouts and
 * error responses are rethrown as [FailedToStartSessionException]. Any exception thrown by [body]
 * propagates to the caller.
 */
@ApiStatus.Internal
@VisibleForTesting
suspend fun <R> withCdpTransport(
  client: HttpClient,
  endpointUri: URI,
  body: suspend (CdpTransport) -> R,
): R {
  val wsConnection: ClientWebSocketSession = try {
    client.createWebSocketSession(endpointUri)
  }
  catch (e: HttpRequestTimeoutException) {
    LOG.warn("Connection to the browser timed out", e)
    throw FailedToStartSessionException(JavascriptDebuggerSharedBundle.message("dialog.message.timed.out.while.trying.to.connect.to.browser"), e)
  }
  catch (e: ResponseException) {
    LOG.warn("Failed to connect to the browser", e)
    throw FailedToStartSessionException(JavascriptDebuggerSharedBundle.message("dialog.message.failed.to.connect.to.browser"), e)
  }

  // Channels created without a capacity are rendezvous, so the incoming pump suspends on each
  // message until the transport's reader receives it.
  val input = Channel<CdpMessage>()
  val output = Channel<CdpMessage>()
  val result = try {
    coroutineScope {
      val incomingPump = launch(CoroutineName("CDP incoming")) {
        for (message in wsConnection.incoming) {
          if (message !is Frame.Text) {
            LOG.info("Unexpected frame type ${message.frameType}")
          }
          else {
            input.send(CdpMessage(message.readText()))
          }
        }
        LOG.info("CDP WebSocket was closed by the browser; ending the debug session")
        // The browser closing the socket ends the loop, and this exception fails the scope, which
        // cancels the block and rethrows to the caller.
        throw CdpConnectionClosedException(JavascriptDebuggerSharedBundle.message("dialog.message.connection.to.the.browser.was.closed"))
      }

      val outgoingPump = launch(CoroutineName("CDP outgoing")) {
        for (message in output) {
          wsConnection.send(message.value)
        }
      }

      try {
        body(CdpTransport(input, output))
      }
      finally {
        // coroutineScope waits for its children, so without these cancels it would not return
        // until the browser closed the socket.
        incomingPump.cancel()
        outgoingPump.cancel()
      }
    }
  } catch (e: Throwable) {
    // Catches every Throwable, including cancellation, so cleanup matches the success path before
    // rethrowing.
    input.close()
    output.close()
    wsConnection.close()
    throw e
  }

  input.close()
  output.close()
  wsConnection.close()
  return result
}
