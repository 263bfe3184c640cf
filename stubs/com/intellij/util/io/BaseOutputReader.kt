// Stand-in for the IDE's BaseOutputReader: only the reader options that a process handler takes.
package com.intellij.util.io

class BaseOutputReader {
  open class Options {
    companion object {
      fun forMostlySilentProcess(): Options = Options()
    }
  }
}
