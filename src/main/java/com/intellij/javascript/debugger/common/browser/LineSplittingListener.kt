/*
 * Turns raw process output into whole lines: stdout and stderr text is kept in separate buffers,
 * ANSI escapes are removed by one shared decoder, and each complete line goes to the callback.
 * When the process terminates, any leftover text without a newline is sent as a final line for
 * each stream.
 */
package com.intellij.javascript.debugger.common.browser

import com.intellij.execution.process.AnsiEscapeDecoder
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.util.Key

/**
 * Feeds chunks of raw process output into completed lines. ANSI escapes are stripped out via
 * [AnsiEscapeDecoder], so consumers never see SGR sequences. The trailing partial line at process
 * termination is flushed too.
 */
internal class LineSplittingListener(private val onLine: (ProcessOutputLine) -> Unit) : ProcessListener {
  private val decoder = AnsiEscapeDecoder()
  private val stdoutBuf = StringBuilder()
  private val stderrBuf = StringBuilder()

  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
    // Output of any type other than stdout or stderr is dropped here.
    val buf = bufferFor(outputType) ?: return

    decoder.escapeText(event.text, outputType) { plain, _ ->
      synchronized(buf) { flushChunk(buf, plain, outputType) }
    }
  }

  override fun processTerminated(event: ProcessEvent) {
    flushRemainder(stdoutBuf, ProcessOutputType.STDOUT)
    flushRemainder(stderrBuf, ProcessOutputType.STDERR)
  }

  private fun bufferFor(outputType: Key<*>): StringBuilder? = when {
    ProcessOutputType.isStdout(outputType) -> stdoutBuf
    ProcessOutputType.isStderr(outputType) -> stderrBuf
    else -> null
  }

  private fun flushChunk(buf: StringBuilder, plain: String, outputType: Key<*>) {
    buf.append(plain)

    var nl: Int
    // Example: the buffer "a\r\nb" sends "a" and keeps "b" until a later newline arrives.
    while ((buf.indexOf('\n').also { nl = it }) >= 0) {
      val raw = buf.substring(0, nl)
      buf.delete(0, nl + 1)
      val line = if (raw.endsWith('\r')) raw.substring(0, raw.length - 1) else raw
      onLine(ProcessOutputLine(line, outputType))
    }
  }

  private fun flushRemainder(buf: StringBuilder, outputType: Key<*>) {
    synchronized(buf) {
      // An empty buffer sends nothing, and the leftover text keeps any trailing '\r'.
      if (buf.isNotEmpty()) {
        onLine(ProcessOutputLine(buf.toString(), outputType))
        buf.clear()
      }
    }
  }
}
