// Stand-in for the IDE's Registry: a key's value is the system property of that name when set,
// else the default that a plugin.xml declares for it.
package com.intellij.openapi.util.registry

import com.intellij.openapi.extensions.pluginXmlElements

object Registry {
  fun get(key: String): RegistryValue = RegistryValue(key)
}

class RegistryValue(private val key: String) {
  fun asInteger(): Int {
    val value = System.getProperty(key) ?: pluginXmlElements("registryKey").first { it.getAttribute("key") == key }.getAttribute("defaultValue")
    return value.toInt()
  }
}
