/*
 * A callable object that takes the user data directory. It finds the browser binary, builds the
 * command line and runs the process. It then passes the process output on to the next stage,
 * together with the port, the fetch timeout and the body.
 */
package com.intellij.javascript.debugger.common.browser

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.ide.browsers.WebBrowser
import com.intellij.openapi.project.Project
import java.nio.file.Path
import kotlin.time.Duration

/**
 * Starts the browser with remote debugging in the user data directory and hands its output
 * on to [TcpBrowserLauncherRunBrowserSessionClosure2x1x1].
 */
internal class TcpBrowserLauncherRunBrowserSessionClosure2(
  project: Project,
  private val browser: WebBrowser,
  private val url: String?,
  private val transportType: CdpTransportType.TcpSocket,
  private val gracefulTerminationTimeout: Duration,
  private val fetchTimeout: Duration,
  private val body: suspend (CdpTransport) -> Unit,
) : suspend (Path) -> Unit {
    override suspend fun invoke(userDataDir: Path) {
        // getOrThrow rethrows whatever failure detection reported, so no process starts when no
        // binary is found.
        val binary = detectBrowserBinary(browser, Path.of(System.getProperty("user.home")), System.getenv()).getOrThrow()
        // User-set options follow the fixed flags, and the URL comes last; a null URL adds
        // nothing.
        val commandLine = GeneralCommandLine(listOf(
            binary.toString(),
            "--remote-debugging-port=${transportType.port}",
            "--user-data-dir=$userDataDir",
            "--no-first-run",
            "--no-default-browser-check",
        ) + browser.additionalParameters + listOfNotNull(url))
        withProcess(commandLine, gracefulTerminationTimeout) { handler ->
            withProcessOutput(handler, TcpBrowserLauncherRunBrowserSessionClosure2x1x1(transportType, fetchTimeout, body))
        }
    }
}
