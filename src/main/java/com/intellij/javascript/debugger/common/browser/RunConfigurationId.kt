/*
 * Wraps a serializable string that names a run configuration, built from the configuration's type
 * id and name.
 */
package com.intellij.javascript.debugger.common.browser

import com.intellij.execution.configurations.RunConfiguration
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.TestOnly

@JvmInline
@Serializable
@ApiStatus.Internal
value class RunConfigurationId private constructor(val value: String) {
  companion object {
    fun fromRunConfiguration(runConfiguration: RunConfiguration): RunConfigurationId {
      // Example: type id "X" and name "Run" give "X#Run".
      return RunConfigurationId(runConfiguration.type.id + "#" + runConfiguration.getName())
    }

    @TestOnly
    fun fromString(value: String): RunConfigurationId {
      return RunConfigurationId(value)
    }
  }
}
