/*
 * Looks up localized messages: the resource bundle loads once, on first use of the object, and
 * message fills a key's pattern with params.
 */
package com.intellij.javascript.debugger.common

import java.text.MessageFormat
import java.util.ResourceBundle
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE = "messages.JavascriptDebuggerSharedBundle"

@ApiStatus.Internal
object JavascriptDebuggerSharedBundle {
  private val bundle = ResourceBundle.getBundle(BUNDLE)

  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String {
    // A key missing from the bundle makes getString throw MissingResourceException.
    return MessageFormat.format(bundle.getString(key), *params)
  }
}
