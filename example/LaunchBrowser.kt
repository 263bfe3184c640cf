// Plays the IDE's part: takes the launcher from BrowserLauncher.EP, runs one debug session in a
// temporary user data directory and prints the browser's reply to Target.getTargets.
// Arguments: the browser's path, the URL to open, then the browser options.
package example

import com.intellij.ide.browsers.BrowserFamily
import com.intellij.ide.browsers.WebBrowser
import com.intellij.javascript.debugger.common.browser.BrowserLauncher
import com.intellij.javascript.debugger.common.browser.CdpMessage
import com.intellij.openapi.project.Project
import com.intellij.platform.debugger.impl.rpc.XDebugSessionId
import java.util.UUID
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = runBlocking {
  val browser = WebBrowser(UUID.randomUUID(), "Chromium", BrowserFamily.CHROME, args[0], args.drop(2))
  val launcher = BrowserLauncher.EP.extensionList.first { it.isSupported(browser) }
  launcher.runBrowserSession(Project("example"), "JavascriptDebugType#example", XDebugSessionId(1), browser, args[1], true) { transport ->
    transport.output.send(CdpMessage("""{"id":1,"method":"Target.getTargets"}"""))
    println(transport.input.receive().value)
  }
}
