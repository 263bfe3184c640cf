/*
 * Tests how a run configuration becomes an id, where withUserDataDir places a kept profile
 * directory, and how withDevToolsActivePort reads the browser's DevToolsActivePort file. Setting
 * idea.system.path moves PathManager's system directory into the JUnit temporary directory, and it
 * is cleared afterwards.
 */
package com.intellij.javascript.debugger.common.browser

import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.ide.browsers.BrowserFamily
import com.intellij.ide.browsers.WebBrowser
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.util.UUID
import kotlin.io.path.isDirectory
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class UserDataDirTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun `a run configuration's id is its type id and name`() {
    val runConfiguration = object : RunConfiguration {
      override val type = ConfigurationType("JavascriptDebugType")

      override fun getName() = "app"
    }
    // The id is the configuration type's id and the configuration name joined by '#'.
    assertEquals("JavascriptDebugType#app", RunConfigurationId.fromRunConfiguration(runConfiguration).value)
  }

  @Test
  fun `a kept user data directory belongs to the project and run configuration and survives the body`() = runBlocking<Unit> {
    System.setProperty("idea.system.path", dir.toString())
    try {
      val browser = WebBrowser(UUID.randomUUID(), "Chromium", BrowserFamily.CHROME, null)
      // With the last argument false, the sessions "1" and "2" get the same directory, because
      // only the project and the run configuration decide the path.
      val first = withUserDataDir(browser, Project("p"), "JavascriptDebugType#app", "1", false) { it }
      val second = withUserDataDir(browser, Project("p"), "JavascriptDebugType#app", "2", false) { it }
      assertEquals(first, second)
      // The directory still exists after the body returns, and it lies under the system directory.
      assertTrue(first.isDirectory() && first.startsWith(dir), first.toString())
    }
    finally {
      System.clearProperty("idea.system.path")
    }
  }

  @Test
  fun `withDevToolsActivePort reads only the file that the browser writes`() = runBlocking<Unit> {
    val file = dir.resolve("DevToolsActivePort")
    // This file exists before the block starts, so it counts as stale.
    file.writeText("1234\n/devtools/browser/stale\n")
    withDevToolsActivePort(dir) { readPort ->
      assertNull(readPort())
      file.writeText("9222\n/devtools/browser/abc\n")
      assertEquals(DevToolsActivePort(port = 9222, browserWebSocketPath = "/devtools/browser/abc"), readPort())
      file.writeText("port\n/devtools/browser/abc\n")
      // A port line that is not a number gives null rather than an exception.
      assertNull(readPort())
    }
  }
}
