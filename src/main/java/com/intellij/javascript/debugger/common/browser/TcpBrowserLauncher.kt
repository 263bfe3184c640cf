/*
 * Starts a Chrome-family browser for a debug session and connects to it over a TCP socket.
 * runBrowserSession first settles the transport, falling back to TcpSocket(0) when none is set for
 * the browser. It then reads two timeouts from the Registry. Everything is handed to
 * withUserDataDir together with a closure object that carries the session on. That closure ends by
 * calling body with the CDP transport.
 */
package com.intellij.javascript.debugger.common.browser

import com.intellij.ide.browsers.BrowserFamily
import com.intellij.ide.browsers.WebBrowser
import com.intellij.javascript.debugger.common.JavascriptDebuggerSharedBundle
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.debugger.impl.rpc.XDebugSessionId
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class TcpBrowserLauncher : BrowserLauncher {
  override fun isSupported(browser: WebBrowser): Boolean {
    return browser.family == BrowserFamily.CHROME
  }

  override suspend fun runBrowserSession(
    project: Project,
    runConfigurationId: String,
    sessionId: XDebugSessionId,
    browser: WebBrowser,
    url: String?,
    useTemporaryUserDataDir: Boolean,
    body: suspend (CdpTransport) -> Unit,
  ) {
    // A browser with a non-TCP transport type is rejected just below, before any timeout is read
    // or any user data directory is prepared.
    val transportType = getTransportType(browser) ?: CdpTransportType.TcpSocket(0)
    if (transportType !is CdpTransportType.TcpSocket) {
      throw FailedToStartSessionException(JavascriptDebuggerSharedBundle.message("dialog.message.only.tcp.socket.transport.supported"))
    }
    val fetchTimeoutMillis = Registry.get("js.debugger.new.connection.devtools.uri.endpoint.fetch.timeout").asInteger()
    // Zero or negative timeouts are refused here, and the bad value is put into the message.
    if (fetchTimeoutMillis <= 0) throw FailedToStartSessionException(JavascriptDebuggerSharedBundle.message("dialog.message.timeout.for.getting.devtools.uri.must.be.positive", fetchTimeoutMillis))
    val fetchTimeout = fetchTimeoutMillis.toDuration(DurationUnit.MILLISECONDS)
    // The termination timeout is floored at 5000 ms. A registry value of 2000 gives 5 s, while
    // 8000 gives 8 s.
    val gracefulTerminationTimeout = Registry.get("js.debugger.new.connection.browser.graceful.termination.timeout").asInteger()
      .coerceAtLeast(5000).toDuration(DurationUnit.MILLISECONDS)
    // The session uid is passed as a string, next to the run configuration id and the
    // temporary-directory flag.
    withUserDataDir(browser, project, runConfigurationId, sessionId.uid.toString(), useTemporaryUserDataDir,
                    TcpBrowserLauncherRunBrowserSessionClosure2(project, browser, url, transportType, gracefulTerminationTimeout, fetchTimeout, body))
  }

  companion object {
    internal val LOG = logger<TcpBrowserLauncher>()
  }
}
