// Stand-in for the IDE's process classes: runs a real java.lang.Process, tells its listeners each chunk
// of its stdout and stderr once startNotify() is called, then its termination with the exit code.
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.util.Key
import com.intellij.util.io.BaseOutputReader
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration

class ProcessEvent(val text: String = "", val exitCode: Int = 0)

interface ProcessListener {
  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}

  fun processTerminated(event: ProcessEvent) {}
}

class ProcessOutputType private constructor(name: String) : Key<Any>(name) {
  companion object {
    val STDOUT: ProcessOutputType = ProcessOutputType("stdout")
    val STDERR: ProcessOutputType = ProcessOutputType("stderr")

    fun isStdout(key: Key<*>): Boolean = key == STDOUT

    fun isStderr(key: Key<*>): Boolean = key == STDERR
  }
}

private val ANSI_ESCAPE = Regex("\u001B\\[[0-9;?]*[ -/]*[@-~]")

class AnsiEscapeDecoder {
  fun escapeText(text: String, outputType: Key<*>, acceptor: (String, Key<*>) -> Unit) {
    // Unlike the IDE's decoder, which maps color codes to colored output types, this stub drops
    // each whole escape sequence and passes the text on with the original type.
    acceptor(text.replace(ANSI_ESCAPE, ""), outputType)
  }
}

abstract class ProcessHandler {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()

  @Volatile
  var isStartNotified: Boolean = false
    private set

  @Volatile
  var isProcessTerminated: Boolean = false
    private set

  @Volatile
  var exitCode: Int? = null
    private set

  fun addProcessListener(listener: ProcessListener) {
    listeners.add(listener)
  }

  fun removeProcessListener(listener: ProcessListener) {
    listeners.remove(listener)
  }

  open fun startNotify() {
    isStartNotified = true
  }

  protected fun notifyTextAvailable(text: String, outputType: Key<*>) {
    listeners.forEach { it.onTextAvailable(ProcessEvent(text), outputType) }
  }

  protected fun notifyProcessTerminated(exitCode: Int) {
    this.exitCode = exitCode
    isProcessTerminated = true
    listeners.forEach { it.processTerminated(ProcessEvent(exitCode = exitCode)) }
  }
}

open class KillableProcessHandler(commandLine: GeneralCommandLine) : ProcessHandler() {
  private val process: Process = commandLine.createProcess()

  /**
   * This stub never calls readerOptions, so overriding it changes nothing; in the IDE these
   * options set how the output readers work.
   */
  protected open fun readerOptions(): BaseOutputReader.Options = BaseOutputReader.Options()

  override fun startNotify() {
    super.startNotify()
    val readers = listOf(process.inputStream to ProcessOutputType.STDOUT, process.errorStream to ProcessOutputType.STDERR)
      .map { (stream, type) -> thread(isDaemon = true) { read(stream, type) } }
    thread(isDaemon = true) {
      val exitCode = process.waitFor()
      readers.forEach { it.join(1000) }
      notifyProcessTerminated(exitCode)
    }
  }

  private fun read(stream: InputStream, outputType: Key<*>) {
    val reader = stream.reader()
    val buffer = CharArray(8192)
    while (true) {
      val count = runCatching { reader.read(buffer) }.getOrDefault(-1)
      if (count < 0) return
      notifyTextAvailable(String(buffer, 0, count), outputType)
    }
  }

  /** Asks the process to end, waits up to [period], then kills it. */
  fun terminateGracefully(period: Duration) {
    process.destroy()
    if (!process.waitFor(period.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
      process.destroyForcibly()
    }
  }
}
