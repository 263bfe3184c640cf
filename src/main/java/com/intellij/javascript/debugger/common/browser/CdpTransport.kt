package com.intellij.javascript.debugger.common.browser

import com.intellij.ide.browsers.WebBrowser
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import org.jetbrains.annotations.ApiStatus

/** One Chrome DevTools Protocol message, as JSON text. */
@JvmInline
@ApiStatus.Internal
value class CdpMessage(val value: String)

/** The browser's messages come from [input]; the caller's go out through [output]. */
@ApiStatus.Internal
class CdpTransport(val input: ReceiveChannel<CdpMessage>, val output: SendChannel<CdpMessage>)

@ApiStatus.Internal
sealed interface CdpTransportType {
  /** Remote debugging on a TCP [port]; 0 lets the browser pick one. */
  data class TcpSocket(val port: Int) : CdpTransportType

  /** The browser's `--remote-debugging-pipe`. */
  data object Pipe : CdpTransportType
}

private const val REMOTE_DEBUGGING_PORT = "--remote-debugging-port="

/** The transport that the browser's user-set options ask for, or null when they name none. */
@ApiStatus.Internal
fun getTransportType(browser: WebBrowser): CdpTransportType? {
  val options = browser.additionalParameters
  if ("--remote-debugging-pipe" in options) return CdpTransportType.Pipe
  val port = options.firstNotNullOfOrNull { if (it.startsWith(REMOTE_DEBUGGING_PORT)) it.removePrefix(REMOTE_DEBUGGING_PORT).toIntOrNull() else null }
  return port?.let { CdpTransportType.TcpSocket(it) }
}
