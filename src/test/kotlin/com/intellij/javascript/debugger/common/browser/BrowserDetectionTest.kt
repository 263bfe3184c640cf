/*
 * Checks how a configured WebBrowser is matched to a known browser kind and to an executable on
 * disk. Each test builds browsers from a name and an optional path, and lays out empty executable
 * files under a JUnit temporary directory in the shape of an install location. The environment,
 * user home and OS are passed in explicitly, so detection does not depend on the machine running
 * the test.
 */
package com.intellij.javascript.debugger.common.browser

import com.intellij.ide.browsers.BrowserFamily
import com.intellij.ide.browsers.WebBrowser
import com.intellij.util.system.OS
import java.nio.file.Path
import java.util.UUID
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class BrowserDetectionTest {
  @TempDir
  lateinit var dir: Path

  /**
   * All browsers here are in the CHROME family with no options, so only the name and path vary
   * between cases.
   */
  private fun browser(name: String, path: String? = null) = WebBrowser(UUID.randomUUID(), name, BrowserFamily.CHROME, path)

  private fun executable(path: Path): Path {
    // Parents are created first because createFile fails when the parent directory is missing.
    path.parent.createDirectories()
    return path.createFile().also { it.toFile().setExecutable(true) }
  }

  @Test
  fun `detectBrowserType names the browser from its name and path`() {
    assertEquals(DetectedBrowser.Chromium, detectBrowserType(browser("Chromium", "/usr/bin/chromium")))
    // The name alone is just "Chrome"; the Canary quality is expected from the "Chrome SxS"
    // segment of the path.
    assertEquals(DetectedBrowser.Chrome(ChromeQuality.Canary), detectBrowserType(browser("Chrome", "C:/Google/Chrome SxS/Application/chrome.exe")))
    assertEquals(DetectedBrowser.Edge(EdgeQuality.Dev), detectBrowserType(browser("Microsoft Edge Dev")))
    assertEquals(DetectedBrowser.Brave, detectBrowserType(browser("Brave")))
    // A name that matches no known browser gives null, even though the family is CHROME.
    assertNull(detectBrowserType(browser("Firefox")))
  }

  @Test
  fun `detectBrowserBinary finds the executable where the OS installs it`() {
    val chrome = executable(dir.resolve("Google/Chrome/Application/chrome.exe"))
    // On Windows the executable is expected at Google/Chrome/Application/chrome.exe under
    // LOCALAPPDATA.
    assertEquals(chrome, detectBrowserBinary(browser("Chrome"), env = mapOf("LOCALAPPDATA" to dir.toString()), os = OS.Windows).getOrThrow())
    val edge = executable(dir.resolve("Applications/Microsoft Edge Beta.app/Contents/MacOS/Microsoft Edge Beta"))
    // On macOS the app bundle is looked for under Applications in the given user home.
    assertEquals(edge, detectBrowserBinary(browser("Edge Beta"), userHome = dir, os = OS.macOS).getOrThrow())
  }

  @Test
  fun `detectBrowserBinary takes an executable configured path and fails on a missing one`() {
    val configured = executable(dir.resolve("my-browser"))
    assertEquals(configured, detectBrowserBinary(browser("Mine", configured.toString())).getOrThrow())
    val missing = detectBrowserBinary(browser("Chrome", dir.resolve("missing/chrome").toString()))
    // detectBrowserBinary returns a Result, so the exception for a missing path only surfaces when
    // getOrThrow is called.
    assertThrows<BrowserExecutableNotFoundException> { missing.getOrThrow() }
  }
}
