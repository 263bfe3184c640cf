/*
 * Declares an empty internal singleton with no state or members.
 */
package com.intellij.javascript.debugger.common.browser

internal object CdpHttpClient
