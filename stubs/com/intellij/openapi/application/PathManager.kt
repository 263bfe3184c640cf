// Stand-in for the IDE's PathManager: the system directory is the idea.system.path property, else one in the user's home.
package com.intellij.openapi.application

import java.nio.file.Path

object PathManager {
  fun getSystemDir(): Path = Path.of(System.getProperty("idea.system.path") ?: (System.getProperty("user.home") + "/.idea-system"))
}
