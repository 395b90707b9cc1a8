/*
 * Checks that the host's split debugger enabler answers true under the default platform prefix and
 * false once the prefix property names another product.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.testFramework.PluginTestUtil
import com.intellij.xdebugger.impl.XDebuggerSplitModeEnabler
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SplitDebuggerModeTest {
  /**
   * Clearing the prefix after each test keeps "Other" from reaching tests that run later in the
   * same JVM.
   */
  @AfterEach
  fun forgetPrefix() {
    System.clearProperty("idea.platform.prefix")
  }

  @Test
  fun splitDebuggerIsUsedOnlyWhereTheHostHasTheBasePrefix() {
    PluginTestUtil.startApplication()
    val enabler = XDebuggerSplitModeEnabler.EP_NAME.extensionList.filterIsInstance<RemDevServerSplitDebuggerModeEnabler>().single()
    assertTrue(enabler.useSplitDebuggerMode())
    System.setProperty("idea.platform.prefix", "Other")
    assertFalse(enabler.useSplitDebuggerMode())
  }
}
