/*
 * Clears a DevToolsActivePort file in a user data directory, then hands the caller a reader that
 * parses the file into a port and an optional WebSocket path, or null.
 */
package com.intellij.javascript.debugger.common.browser

import com.intellij.openapi.util.io.NioFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting
import java.nio.file.Files
import java.nio.file.Path

private const val DEVTOOLS_ACTIVE_PORT_FILE_NAME = "DevToolsActivePort"

@ApiStatus.Internal
@VisibleForTesting
suspend fun <R> withDevToolsActivePort(userDataDir: Path, body: suspend (readPort: suspend () -> DevToolsActivePort?) -> R): R {
  val file = userDataDir.resolve(DEVTOOLS_ACTIVE_PORT_FILE_NAME)
  // Delete any stale port file so that only a freshly written one is read
  withContext(Dispatchers.IO) {
    NioFiles.deleteQuietly(file)
  }
  return body {
    readDevToolsActivePort(file)
  }
}

/**
 * Any read failure, such as a file that has not been written yet, gives null, so callers can poll
 * this reader.
 */
private suspend fun readDevToolsActivePort(file: Path): DevToolsActivePort? {
  return withContext(Dispatchers.IO) {
    val lines = runCatching {
      Files.readAllLines(file, Charsets.UTF_8)
    }.getOrNull() ?: return@withContext null

    val info = lines
      .map { it.trim() }
      .filter { it.isNotEmpty() }
    // Blank lines are dropped first, so "9222\n\n/path" gives port 9222 and path "/path"; a
    // non-numeric first line gives null.
    DevToolsActivePort(
      port = info.firstOrNull()?.toIntOrNull() ?: return@withContext null,
      browserWebSocketPath = info.getOrNull(1),
    )
  }
}
