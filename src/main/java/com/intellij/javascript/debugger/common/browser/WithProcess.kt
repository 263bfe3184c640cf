/*
 * Runs a suspend body against a killable handler for the given command line while a watcher
 * coroutine waits for the process to end through awaitTermination. If the process ends first, the
 * watcher throws ProcessTerminatedException and cancels the body. If the body finishes first, the
 * watcher is cancelled. In both cases the process is then ended gracefully within the given period
 * if it is still running.
 */
package com.intellij.javascript.debugger.common.browser

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.javascript.debugger.common.JavascriptDebuggerSharedBundle
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.util.io.BaseOutputReader
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting

private val LOG = logger<KillableProcessHandler>()

@ApiStatus.Internal
@VisibleForTesting
suspend fun <R> withProcess(
  commandLine: GeneralCommandLine,
  gracefulTerminationPeriod: Duration = 5.seconds,
  body: suspend (KillableProcessHandler) -> R,
): R {
  val handler = object : KillableProcessHandler(commandLine) {
    override fun readerOptions(): BaseOutputReader.Options = BaseOutputReader.Options.forMostlySilentProcess()
  }

  try {
    return coroutineScope {
      // Fails the whole scope if the process exits while the body is still running.
      val processWatcher = launch {
        val exitCode = awaitTermination(handler)
        LOG.info("Browser process terminated (exit code: $exitCode)")
        throw ProcessTerminatedException(exitCode, JavascriptDebuggerSharedBundle.message("dialog.message.browser.process.terminated.unexpectedly"))
      }
      try {
        body(handler)
      }
      finally {
        // Without this, coroutineScope would wait for the watcher, so the call would not return
        // until the process itself exited.
        processWatcher.cancel()
      }
    }
  }
  finally {
    // NonCancellable lets the cleanup suspend and finish even when the caller is being cancelled.
    // A failure to terminate is logged, not rethrown, so it does not hide the body's own result or
    // exception.
    withContext(NonCancellable) {
      if (!handler.isProcessTerminated) {
        runCatching { handler.terminateGracefully(gracefulTerminationPeriod) }.getOrLogException(LOG)
      }
    }
  }
}

/** Suspends until the [handler]'s process has ended and returns its exit code. */
internal suspend fun awaitTermination(handler: ProcessHandler): Int? {
  val exitCode = CompletableDeferred<Int?>()
  val listener = object : ProcessListener {
    override fun processTerminated(event: ProcessEvent) {
      exitCode.complete(event.exitCode)
    }
  }
  handler.addProcessListener(listener)
  try {
    // This check runs after the listener is added, so an exit that happened before registration is
    // still seen. Completing the deferred twice is harmless because the second call is ignored.
    if (handler.isProcessTerminated) exitCode.complete(handler.exitCode)
    return exitCode.await()
  }
  finally {
    // The listener is removed on every exit path, including cancellation of the await.
    handler.removeProcessListener(listener)
  }
}
