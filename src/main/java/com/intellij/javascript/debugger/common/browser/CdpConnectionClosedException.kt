/*
 * Exception raised with a dialog-level message when a CDP connection is closed.
 */
package com.intellij.javascript.debugger.common.browser

import com.intellij.openapi.util.NlsContexts
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class CdpConnectionClosedException(@NlsContexts.DialogMessage message: String): Exception(message)
