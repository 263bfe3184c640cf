/*
 * Resolves the executable for a configured WebBrowser. A configured path that is already
 * executable wins. Otherwise the browser family and release channel are inferred from keywords in
 * its name and path, and standard install locations for the given OS are probed in order for the
 * first executable file. Every failure is returned as a Result carrying
 * BrowserExecutableNotFoundException. The file system, environment, home directory and OS are
 * parameters, so paths are built through the supplied FileSystem.
 */
package com.intellij.javascript.debugger.common.browser

import com.intellij.ide.browsers.WebBrowser
import com.intellij.util.system.OS
import org.jetbrains.annotations.ApiStatus
import java.nio.file.FileSystem
import java.nio.file.FileSystems
import java.nio.file.Path
import kotlin.Result.Companion.failure
import kotlin.Result.Companion.success
import kotlin.io.path.exists
import kotlin.io.path.isExecutable

@ApiStatus.Internal
fun detectBrowserBinary(
  browser: WebBrowser,
  userHome: Path? = null,
  env: Map<String, String> = emptyMap(),
  fs: FileSystem = FileSystems.getDefault(),
  os: OS = OS.CURRENT
): Result<Path> {
  val browserPath = browser.path?.let { fs.getPath(it) }
  if (browserPath != null && browserPath.isExecutable()) {
    return success(browserPath)
  }
  // An absolute path that does not exist fails at once, without guessing. A bare or relative name
  // such as "chrome" falls through to detection, as does an existing absolute path that is not
  // executable.
  if (browserPath != null && browserPath.isAbsolute && !browserPath.exists()) {
    return failure(BrowserExecutableNotFoundException(browser))
  }
  val detectedBrowser = detectBrowserType(browser) ?: return failure(BrowserExecutableNotFoundException(browser))
  val pathToBinary = findBrowserBinary(detectedBrowser, os, env, fs, userHome) ?: return failure(BrowserExecutableNotFoundException(browser))
  return success(pathToBinary)
}

private fun findBrowserBinary(
  browser: DetectedBrowser,
  os: OS,
  env: Map<String, String>,
  fs: FileSystem,
  userHome: Path?
): Path? {
  // Only BrowserWithQuality variants have candidate locations; any other DetectedBrowser gives
  // null here.
  val browserWithQuality = browser as? DetectedBrowser.BrowserWithQuality ?: return null
  return when (os) {
    OS.Windows -> windowsCandidates(browserWithQuality, env, fs)
    OS.macOS -> macosCandidates(browserWithQuality, env, fs, userHome)
    OS.FreeBSD, OS.Linux -> linuxCandidates(browserWithQuality, env, fs)
    OS.Other -> emptySequence()
  }.firstOrNull {
    it.isExecutable()
  }
}


private fun windowsCandidates(
  browser: DetectedBrowser.BrowserWithQuality,
  env: Map<String, String>,
  fs: FileSystem
): Sequence<Path> = sequence {
  // The per-user LOCALAPPDATA root is tried before the machine-wide roots, and unset variables are
  // skipped.
  for (envVar in arrayOf("LOCALAPPDATA", "ProgramFiles", "ProgramFiles(x86)")) {
    val rawPath = env[envVar] ?: continue
    val basePath = fs.getPath(rawPath) ?: continue
    yield(basePath.resolve(browser.quality.windowsFolder))
  }
}

private fun linuxCandidates(browser: DetectedBrowser.BrowserWithQuality, env: Map<String, String>, fs: FileSystem): Sequence<Path> = sequence {
  val PREFILLED_LINUX_INSTALLATION_PATHS = arrayOf(
    "/usr/local/bin",
    "/opt/local/bin",
    "/usr/bin",
    "/opt/bin",
  )
  for (installationDir in PREFILLED_LINUX_INSTALLATION_PATHS) {
    for (executableName in browser.quality.linuxExecutables) {
      yield(fs.getPath(installationDir, executableName))
    }
  }

  // These run after all fixed directories. With the single name "a", the order is
  // /usr/local/bin/a, /opt/local/bin/a, /usr/bin/a, /opt/bin/a, then /usr/local/a/bin/a.
  for (executableName in browser.quality.linuxExecutables) {
    yield(fs.getPath("/usr/local", executableName, "bin", executableName))
  }
}

private fun macosCandidates(
  browser: DetectedBrowser.BrowserWithQuality,
  env: Map<String, String>,
  fs: FileSystem,
  userHome: Path?
): Sequence<Path> {
  val appName = browser.quality.macAppName
  // The system /Applications comes first, then ~/Applications only when userHome is given. For
  // appName "X" the first candidate is /Applications/X.app/Contents/MacOS/X.
  val paths = listOfNotNull(fs.getPath("/Applications"), userHome?.resolve("Applications"))
  return paths.asSequence().map {
    it.resolve("$appName.app")
      .resolve("Contents")
      .resolve("MacOS")
      .resolve(appName)
  }
}

/**
 * The substring match ignores case; a null path counts as no match.
 */
private fun findInNameAndPath(what: String, browser: WebBrowser): Boolean {
  return browser.name.contains(what, ignoreCase = true) || (browser.path?.contains(what, ignoreCase = true) == true)
}

@ApiStatus.Internal
fun detectBrowserType(browser: WebBrowser): DetectedBrowser? {
  // The first family keyword that matches wins, and the channel checks inside it are also
  // first-match. For example, "Chrome Beta" gives Chrome(Beta), a path containing "sxs" gives
  // Canary, and a name with no channel keyword gives Stable.
  return if (findInNameAndPath("chromium", browser))
    DetectedBrowser.Chromium
  else if (findInNameAndPath("chrome", browser))
    DetectedBrowser.Chrome(
      if (findInNameAndPath("canary", browser) || findInNameAndPath("sxs", browser))
        ChromeQuality.Canary
      else if (findInNameAndPath("dev", browser) || findInNameAndPath("unstable", browser))
        ChromeQuality.Dev
      else if (findInNameAndPath("beta", browser))
        ChromeQuality.Beta
      else
        ChromeQuality.Stable
    )
  else if (findInNameAndPath("edge", browser))
    DetectedBrowser.Edge(
      if (findInNameAndPath("canary", browser) || findInNameAndPath("sxs", browser))
        EdgeQuality.Canary
      else if (findInNameAndPath("dev", browser))
        EdgeQuality.Dev
      else if (findInNameAndPath("beta", browser))
        EdgeQuality.Beta
      else
        EdgeQuality.Stable
    )
  else if (findInNameAndPath("opera", browser))
    DetectedBrowser.Opera
  else if (findInNameAndPath("brave", browser))
    DetectedBrowser.Brave
  else if (findInNameAndPath("vivaldi", browser))
    DetectedBrowser.Vivaldi
  else
    null
}
