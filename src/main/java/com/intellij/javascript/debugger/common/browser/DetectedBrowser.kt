/*
 * Names the browsers that can be detected. For Chrome and Edge it also names the release channel,
 * and each channel says where it is installed on Windows, Linux and macOS. The two enums give this
 * per-channel install data through the shared BrowserQuality interface, so code holding a Chrome
 * or Edge value can read its paths without knowing which vendor it is.
 */
package com.intellij.javascript.debugger.common.browser

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
sealed interface DetectedBrowser {
  /**
   * Chrome and Edge are the only kinds here that carry a quality, so a match on this interface
   * reaches the per-channel install data.
   */
  sealed interface BrowserWithQuality : DetectedBrowser {
    val quality: BrowserQuality
  }

  data object Chromium : DetectedBrowser
  data object Opera : DetectedBrowser
  data object Brave : DetectedBrowser
  data object Vivaldi : DetectedBrowser
  data class Chrome(override val quality: ChromeQuality) : BrowserWithQuality
  data class Edge(override val quality: EdgeQuality) : BrowserWithQuality
}

/** Where a release channel of a browser is installed. */
@ApiStatus.Internal
interface BrowserQuality {
  /** The executable's path below `LOCALAPPDATA` or `ProgramFiles`. */
  val windowsFolder: String
  /**
   * One channel may go by several names, as Chrome Stable does with google-chrome and
   * google-chrome-stable.
   */
  val linuxExecutables: List<String>
  val macAppName: String
}

@ApiStatus.Internal
enum class ChromeQuality(
  override val windowsFolder: String,
  override val linuxExecutables: List<String>,
  override val macAppName: String,
) : BrowserQuality {
  Stable("Google/Chrome/Application/chrome.exe", listOf("google-chrome", "google-chrome-stable"), "Google Chrome"),
  Beta("Google/Chrome Beta/Application/chrome.exe", listOf("google-chrome-beta"), "Google Chrome Beta"),
  Dev("Google/Chrome Dev/Application/chrome.exe", listOf("google-chrome-unstable"), "Google Chrome Dev"),
  Canary("Google/Chrome SxS/Application/chrome.exe", listOf("google-chrome-canary"), "Google Chrome Canary"),
}

@ApiStatus.Internal
enum class EdgeQuality(
  override val windowsFolder: String,
  override val linuxExecutables: List<String>,
  override val macAppName: String,
) : BrowserQuality {
  Stable("Microsoft/Edge/Application/msedge.exe", listOf("microsoft-edge", "microsoft-edge-stable"), "Microsoft Edge"),
  Beta("Microsoft/Edge Beta/Application/msedge.exe", listOf("microsoft-edge-beta"), "Microsoft Edge Beta"),
  Dev("Microsoft/Edge Dev/Application/msedge.exe", listOf("microsoft-edge-dev"), "Microsoft Edge Dev"),
  /**
   * Edge Canary lists no Linux executable, so on Linux this channel has no name to search for.
   */
  Canary("Microsoft/Edge SxS/Application/msedge.exe", emptyList(), "Microsoft Edge Canary"),
}
