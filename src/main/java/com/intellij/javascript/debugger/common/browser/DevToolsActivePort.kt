/*
 * Value holder pairing a port number with an optional browser WebSocket path.
 */
package com.intellij.javascript.debugger.common.browser

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting

@ApiStatus.Internal
@VisibleForTesting
data class DevToolsActivePort(val port: Int, val browserWebSocketPath: String?)
