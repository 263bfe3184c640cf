/*
 * Reads the browser process output to find the DevTools endpoint, then opens a CDP transport and
 * runs body on it. A reader coroutine fills a CompletableDeferred once: it fails it on either
 * known startup error text, or completes it with a URI found in stderr. awaitBrowserEndpoint takes
 * that deferred with the HTTP client, transport and fetch timeout. Once body returns, the reader
 * is cancelled, because it would otherwise wait on the channel and keep coroutineScope open.
 */
package com.intellij.javascript.debugger.common.browser

import com.intellij.execution.process.ProcessOutputType
import com.intellij.javascript.debugger.common.JavascriptDebuggerSharedBundle
import com.intellij.javascript.debugger.common.browser.TcpBrowserLauncher.Companion.LOG
import java.net.URI
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import kotlin.time.Duration

/**
 * Watches the browser process output for the DevTools endpoint (or startup failures)
 * and then connects to the browser target over CDP.
 */
internal class TcpBrowserLauncherRunBrowserSessionClosure2x1x1(
  private val transportType: CdpTransportType.TcpSocket,
  private val fetchTimeout: Duration,
  private val body: suspend (CdpTransport) -> Unit,
) : suspend (ReceiveChannel<ProcessOutputLine>) -> Unit {
  override suspend fun invoke(processOutputLines: ReceiveChannel<ProcessOutputLine>) {
    coroutineScope {
      val devToolsUri = CompletableDeferred<URI>()
      // The reader runs as a child of coroutineScope, so invoke cannot return while this loop is
      // still alive.
      launch(CoroutineName("Chrome output reader")) {
        for (line in processOutputLines) {
          LOG.info("[${line.outputType}] ${line.text}")
          // Once the deferred is settled, lines are still logged but no longer parsed, so the
          // first match decides the outcome.
          if (devToolsUri.isCompleted) continue

          // The failure texts are checked before the URI search and on both output types. A line
          // holding either text can therefore never yield a URI.
          when {
            line.text.contains(OPENING_IN_EXISTING_BROWSER) -> {
              devToolsUri.completeExceptionally(FailedToStartSessionException(JavascriptDebuggerSharedBundle.message("dialog.message.unable.to.start.browser.process.because.another.process.already.using.this.user.data.directory")))
            }
            line.text.contains(CANNOT_START_DEVTOOLS_SERVER) -> {
              devToolsUri.completeExceptionally(FailedToStartSessionException(JavascriptDebuggerSharedBundle.message("dialog.message.remote.debugging.port.already.in.use", transportType.port)))
            }
            // Only stderr is searched for the endpoint, and stdout lines that match neither
            // failure text are ignored.
            ProcessOutputType.isStderr(line.outputType) -> {
              tryFindUri(line.text)?.let {
                devToolsUri.complete(it)
              }
            }
          }
        }
      }

      withCdpHttpClient { client ->
        val uri = awaitBrowserEndpoint(devToolsUri, client, transportType, fetchTimeout)
        LOG.info("Connecting to the browser target at $uri")
        withCdpTransport(client, uri) { cdpTransport ->
          LOG.info("Connection established")
          // The CDP session lasts only as long as body runs, since the transport is scoped to this
          // lambda.
          body(cdpTransport)
        }
      }
      // The output reader only ends with the channel: stop it once the session is over
      coroutineContext.cancelChildren()
    }
  }
}
