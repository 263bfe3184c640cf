package com.intellij.javascript.debugger.common.browser

import com.intellij.openapi.util.Key
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.annotations.ApiStatus

/**
 * A single completed line of process output, paired with where it came from
 * ([ProcessOutputType.isStdout] / [ProcessOutputType.isStderr]). The text is ANSI-stripped and
 * has the trailing `\n` / `\r\n` removed.
 */
@VisibleForTesting
@ApiStatus.Internal
data class ProcessOutputLine(val text: String, val outputType: Key<*>)
