/*
 * Runs a suspending body with a browser user data directory, resolving it on the IO dispatcher
 * and, when temporary, deleting it afterwards however the body ends.
 */
package com.intellij.javascript.debugger.common.browser

import com.intellij.ide.browsers.WebBrowser
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.NioFiles
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
@ApiStatus.Internal
suspend fun <R> withUserDataDir(
  browser: WebBrowser,
  project: Project,
  runConfigurationId: String,
  sessionId: String,
  useTemporary: Boolean,
  body: suspend (Path) -> R,
): R {
  // Creating directories blocks on disk, so it happens before the body and off the caller's
  // dispatcher.
  val userDataDir = withContext(Dispatchers.IO) {
    getUserDataDir(browser, project, runConfigurationId, sessionId, useTemporary)
  }
  try {
    return body(userDataDir)
  }
  finally {
    if (useTemporary) {
      // NonCancellable lets the deletion run even after the body was cancelled, when withContext
      // would otherwise throw at once.
      withContext(NonCancellable + Dispatchers.IO) {
        NioFiles.deleteQuietly(userDataDir)
      }
    }
  }
}

/**
 * A temporary user data directory is new and named with the session id; a kept one belongs to the project,
 * the browser and the run configuration, under the IDE's system directory.
 */
private fun getUserDataDir(browser: WebBrowser, project: Project, runConfigurationId: String, sessionId: String, useTemporary: Boolean): Path {
  if (useTemporary) {
    return Files.createTempDirectory("js-debugger-$sessionId-")
  }
  // Characters other than letters, digits, underscore, dot and hyphen become underscores, so "dev
  // server/1" gives "dev_server_1"; an existing directory is reused.
  return PathManager.getSystemDir().resolve("js-debugger-browsers").resolve(project.locationHash).resolve(browser.id.toString())
    .resolve(runConfigurationId.replace(Regex("[^\\w.-]"), "_")).createDirectories()
}
