package com.intellij.javascript.debugger.common.browser

import com.intellij.openapi.util.NlsContexts
import org.jetbrains.annotations.ApiStatus

/** Signals that the underlying process has terminated, carrying its exit code if known. */
@ApiStatus.Internal
class ProcessTerminatedException(val exitCode: Int?, message: @NlsContexts.DialogMessage String)
  : Exception(message)
