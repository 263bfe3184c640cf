/*
 * Errors for a debug session that could not start; the message is meant for a dialog, and the
 * subclass builds its text from the bundle with the browser's name.
 */
package com.intellij.javascript.debugger.common.browser

import com.intellij.ide.browsers.WebBrowser
import com.intellij.javascript.debugger.common.JavascriptDebuggerSharedBundle
import com.intellij.openapi.util.NlsContexts
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
open class FailedToStartSessionException(@NlsContexts.DialogMessage message: String, cause: Throwable? = null)
  : Exception(message, cause)

@ApiStatus.Internal
class BrowserExecutableNotFoundException(browser: WebBrowser)
  : FailedToStartSessionException(JavascriptDebuggerSharedBundle.message("dialog.message.browser.executable.not.found", browser.name))
