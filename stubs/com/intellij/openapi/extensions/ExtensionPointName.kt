// Stand-in for the IDE's ExtensionPointName: the extensions are instances of the implementations
// that the META-INF/plugin.xml files on the class path register under the extension point.
package com.intellij.openapi.extensions

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

internal fun pluginXmlElements(tagName: String): List<Element> {
  val loader = ExtensionPointName::class.java.classLoader
  return loader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
    val document = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
    val nodes = document.getElementsByTagName(tagName)
    (0 until nodes.length).map { nodes.item(it) as Element }
  }
}

class ExtensionPointName<T : Any> private constructor(private val name: String) {
  /**
   * Each read reparses every plugin.xml and builds fresh instances, whereas the IDE creates each
   * extension once and returns the same ones.
   */
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() = pluginXmlElements("extensions").flatMap { extensions ->
      val children = extensions.childNodes
      (0 until children.length).map { children.item(it) }.filterIsInstance<Element>()
        .filter { "${extensions.getAttribute("defaultExtensionNs")}.${it.tagName}" == name }
        .map { Class.forName(it.getAttribute("implementation"), true, javaClass.classLoader).getDeclaredConstructor().newInstance() as T }
    }

  companion object {
    fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}
