/*
 * Adds a line-splitting listener that sends each output line into a channel, then starts output
 * notification and passes the channel to the body. The channel is closed and the listener removed
 * afterwards.
 */
package com.intellij.javascript.debugger.common.browser

import com.intellij.execution.process.ProcessHandler
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting

@ApiStatus.Internal
@VisibleForTesting
suspend fun withProcessOutput(handler: ProcessHandler, body: suspend (ReceiveChannel<ProcessOutputLine>) -> Unit) {
  // The listener must be in place before notification starts, or early output would be lost.
  require(!handler.isStartNotified) {
    "withProcessOutput must be called before startNotify()"
  }
  // With unlimited capacity, trySend from the listener never fails for lack of room.
  val channel = Channel<ProcessOutputLine>(Channel.UNLIMITED)
  val listener = LineSplittingListener { line -> channel.trySend(line) }
  handler.addProcessListener(listener)
  try {
    handler.startNotify()
    body(channel)
  }
  finally {
    channel.close()
    handler.removeProcessListener(listener)
  }
}
