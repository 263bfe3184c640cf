/*
 * Defines an extension point for components that launch a browser debug session for a run
 * configuration. They receive a callback that is handed a CdpTransport, and isSupported tells
 * callers whether a given WebBrowser can be handled. Implementations are found through EP.
 */
package com.intellij.javascript.debugger.common.browser

import com.intellij.ide.browsers.WebBrowser
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.platform.debugger.impl.rpc.XDebugSessionId
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface BrowserLauncher {
  suspend fun runBrowserSession(
    project: Project,
    runConfigurationId: String,
    sessionId: XDebugSessionId,
    browser: WebBrowser,
    url: String?,
    useTemporaryUserDataDir: Boolean,
    body: suspend (cdpTransport: CdpTransport) -> Unit,
  )

  fun isSupported(browser: WebBrowser): Boolean

  companion object {
    val EP: ExtensionPointName<BrowserLauncher> = ExtensionPointName.create("com.intellij.javascript.debugger.browserLauncher")
  }
}
