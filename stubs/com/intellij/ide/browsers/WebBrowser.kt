// Stand-in for the IDE's WebBrowser and BrowserFamily: a browser that the user configured.
package com.intellij.ide.browsers

import java.util.UUID

enum class BrowserFamily { CHROME, FIREFOX }

class WebBrowser(
  val id: UUID,
  val name: String,
  val family: BrowserFamily,
  val path: String?,
  /** The browser options that the user set. */
  val additionalParameters: List<String> = emptyList(),
)
