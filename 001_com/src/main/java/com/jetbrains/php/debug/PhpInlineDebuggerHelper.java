package com.jetbrains.php.debug;

import com.intellij.xdebugger.evaluation.InlineDebuggerHelper;

/**
 * How PHP values are shown inline in the editor while debugging: as the platform shows them by default.
 */
public final class PhpInlineDebuggerHelper extends InlineDebuggerHelper {
  /**
   * The class keeps no state of its own, so one shared instance serves every caller.
   */
  public static final PhpInlineDebuggerHelper INSTANCE = new PhpInlineDebuggerHelper();

  private PhpInlineDebuggerHelper() {
  }
}
