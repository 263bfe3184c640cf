// Stand-in for the IDE's RunConfiguration and ConfigurationType.
package com.intellij.execution.configurations

class ConfigurationType(val id: String)

interface RunConfiguration {
  val type: ConfigurationType

  fun getName(): String
}
