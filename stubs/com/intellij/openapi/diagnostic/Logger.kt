// Stand-in for the IDE's Logger, on java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger(private val delegate: java.util.logging.Logger) {
  fun info(message: String) {
    delegate.info(message)
  }

  fun warn(message: String, t: Throwable? = null) {
    delegate.log(Level.WARNING, message, t)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger(java.util.logging.Logger.getLogger(T::class.java.name))

/**
 * Unlike the IDE, cancellation is not rethrown and failures log as warnings.
 */
fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.warn("Unexpected exception", it) }.getOrNull()
