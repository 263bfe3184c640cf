/*
 * Runs TcpBrowserLauncher end to end against a Chromium at /usr/bin/chromium and against small
 * shell scripts posing as browsers. The tests check the CDP exchange through the transport, the
 * removal of the temporary user data directory, and the errors for a busy port, a hand-over to an
 * already running browser, an early exit and a bad timeout setting. The last test checks how
 * withProcessOutput splits process output into lines. The 60 second class timeout stops a hung
 * browser from blocking the suite.
 */
package com.intellij.javascript.debugger.common.browser

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.process.ProcessOutputType
import com.intellij.ide.browsers.BrowserFamily
import com.intellij.ide.browsers.WebBrowser
import com.intellij.openapi.project.Project
import com.intellij.platform.debugger.impl.rpc.XDebugSessionId
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Path
import java.util.UUID
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.writeText
import kotlin.random.Random
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * These Chromium flags let it run without a display, sandbox or GPU, and without background
 * network traffic during the test.
 */
private val CHROMIUM_OPTIONS = listOf("--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking", "--disable-component-update", "--disable-sync")

@Timeout(60)
class TcpBrowserLauncherTest {
  @TempDir
  lateinit var dir: Path

  private fun chromium(vararg options: String, family: BrowserFamily = BrowserFamily.CHROME) =
    WebBrowser(UUID.randomUUID(), "Chromium", family, "/usr/bin/chromium", CHROMIUM_OPTIONS + options)

  // The script becomes the browser's executable path, with no options and the CHROME family, so
  // the launcher accepts it like a real browser.
  private fun script(text: String): WebBrowser {
    val file = dir.resolve("browser.sh")
    file.writeText("#!/bin/sh\n$text\n")
    file.toFile().setExecutable(true)
    return WebBrowser(UUID.randomUUID(), "Chromium", BrowserFamily.CHROME, file.toString())
  }

  // The body is empty, so any failure comes from starting or ending the session itself.
  private fun runSession(browser: WebBrowser) = runBlocking {
    TcpBrowserLauncher().runBrowserSession(Project("test"), "JavascriptDebugType#app", XDebugSessionId(1), browser, "about:blank", true) {}
  }

  @Test
  fun `the launcher of the extension point runs a session in a temporary user data directory`() = runBlocking<Unit> {
    val browser = chromium()
    val launcher = BrowserLauncher.EP.extensionList.single { it.isSupported(browser) }
    // A random session id keeps the js-debugger-<uid>-* pattern from matching directories left by
    // other runs.
    val sessionId = XDebugSessionId(Random.nextInt(1, Int.MAX_VALUE))
    val userDataDirs = { Path.of(System.getProperty("java.io.tmpdir")).listDirectoryEntries("js-debugger-${sessionId.uid}-*") }
    var reply = ""
    var targets = ""
    launcher.runBrowserSession(Project("test"), "JavascriptDebugType#app", sessionId, browser, "data:text/html,launched", true) { transport ->
      assertEquals(1, userDataDirs().size)
      transport.output.send(CdpMessage("""{"id":1,"method":"Browser.getVersion"}"""))
      reply = transport.input.receive().value
      transport.output.send(CdpMessage("""{"id":2,"method":"Target.getTargets"}"""))
      targets = transport.input.receive().value
    }
    assertTrue(reply.startsWith("""{"id":1,"result":{""") && reply.contains("\"product\""), reply)
    assertTrue(targets.contains("\"url\":\"data:text/html,launched\""), targets)
    assertEquals(emptyList<Path>(), userDataDirs())
    // The same executable in the FIREFOX family is not supported by this launcher.
    assertFalse(launcher.isSupported(chromium(family = BrowserFamily.FIREFOX)))
  }

  @Test
  fun `a remote debugging port taken on both loopbacks is reported`() {
    // The first socket takes a free port on IPv4 loopback, and the second binds that same number
    // on IPv6 loopback, so the port is busy on both.
    ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { ipv4 ->
      ServerSocket(ipv4.localPort, 50, InetAddress.getByName("::1")).use {
        val e = assertThrows<FailedToStartSessionException> { runSession(chromium("--remote-debugging-port=${ipv4.localPort}")) }
        assertEquals("The remote debugging port ${ipv4.localPort} is already in use", e.message)
      }
    }
  }

  @Test
  fun `a browser that hands over to a running one is reported`() {
    // The script stays alive after printing, so the error has to come from the printed line rather
    // than from the process exiting.
    val e = assertThrows<FailedToStartSessionException> { runSession(script("echo 'Opening in existing browser session.'\nexec sleep 30")) }
    assertEquals("Unable to start the browser process because another browser process is already using this user data directory", e.message)
  }

  @Test
  fun `a browser that exits gives its exit code`() {
    // The script's exit status 3 is carried on the exception.
    val e = assertThrows<ProcessTerminatedException> { runSession(script("exit 3")) }
    assertEquals(3, e.exitCode)
  }

  @Test
  fun `a fetch timeout that is not positive is refused before the browser is looked for`() {
    // The registry key is read from this system property, and 0 must be refused even though the
    // browser path does not exist. The property is cleared in finally so other tests see the
    // default.
    System.setProperty("js.debugger.new.connection.devtools.uri.endpoint.fetch.timeout", "0")
    try {
      val e = assertThrows<FailedToStartSessionException> { runSession(WebBrowser(UUID.randomUUID(), "Chromium", BrowserFamily.CHROME, "/missing/chromium")) }
      assertEquals("The timeout for getting the DevTools URI must be positive, but is 0 ms", e.message)
    }
    finally {
      System.clearProperty("js.debugger.new.connection.devtools.uri.endpoint.fetch.timeout")
    }
  }

  @Test
  fun `withProcessOutput hands on whole plain lines of each stream`() = runBlocking {
    // The first line arrives in two writes 0.2 s apart and must be joined; the CR before LF and
    // the ANSI colour codes are stripped; stderr comes as its own line; and "last", which has no
    // newline, is still delivered, giving four lines in all.
    val script = """printf 'one '; sleep 0.2; printf 'line\r\n\033[31mred\033[0m\n'; printf 'oops\n' >&2; printf last"""
    val handler = KillableProcessHandler(GeneralCommandLine(listOf("sh", "-c", script)))
    var lines = emptyList<ProcessOutputLine>()
    withProcessOutput(handler) { channel -> lines = channel.receiveAsFlow().take(4).toList() }
    assertEquals(listOf("one line", "red", "last"), lines.filter { ProcessOutputType.isStdout(it.outputType) }.map { it.text })
    assertEquals(listOf("oops"), lines.filter { ProcessOutputType.isStderr(it.outputType) }.map { it.text })
  }
}
