// Stand-in for the IDE's NioFiles.
package com.intellij.openapi.util.io

import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively

object NioFiles {
  /** Deletes a file or a whole directory, ignoring failures. */
  @OptIn(ExperimentalPathApi::class)
  fun deleteQuietly(path: Path) {
    runCatching { path.deleteRecursively() }
  }
}
