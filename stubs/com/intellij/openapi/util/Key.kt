// Stand-in for the IDE's Key and NlsContexts.
package com.intellij.openapi.util

open class Key<T>(private val name: String) {
  override fun toString(): String = name
}

object NlsContexts {
  @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.TYPE)
  annotation class DialogMessage
}
