// Stand-in for the platform's XDebuggerSplitModeEnabler: an extension that turns on the split (frontend/backend) debugger.
package com.intellij.xdebugger.impl

import com.intellij.openapi.extensions.ExtensionPointName

interface XDebuggerSplitModeEnabler {
  fun useSplitDebuggerMode(): Boolean

  companion object {
    val EP_NAME: ExtensionPointName<XDebuggerSplitModeEnabler> = ExtensionPointName.create("com.intellij.xdebugger.splitDebuggerModeEnabler")
  }
}
