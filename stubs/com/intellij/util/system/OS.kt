// Stand-in for the IDE's OS: the operating system this runs on, from os.name.
package com.intellij.util.system

enum class OS {
  Windows, macOS, FreeBSD, Linux, Other;

  companion object {
    val CURRENT: OS = System.getProperty("os.name").lowercase().let {
      when {
        it.startsWith("windows") -> Windows
        it.startsWith("mac") -> macOS
        it.startsWith("freebsd") -> FreeBSD
        it.startsWith("linux") -> Linux
        else -> Other
      }
    }
  }
}
