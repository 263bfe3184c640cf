// Stand-in for the IDE's GeneralCommandLine: the command that a process handler starts.
package com.intellij.execution.configurations

class GeneralCommandLine(private val command: List<String>) {
  fun createProcess(): Process = ProcessBuilder(command).start()
}
