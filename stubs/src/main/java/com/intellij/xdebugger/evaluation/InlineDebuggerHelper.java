// Stand-in for the platform's InlineDebuggerHelper: decides whether values are shown inline in the editor.
package com.intellij.xdebugger.evaluation;

import com.intellij.xdebugger.XDebugSession;

import org.jetbrains.annotations.NotNull;

public abstract class InlineDebuggerHelper {
  public static final InlineDebuggerHelper DEFAULT = new InlineDebuggerHelper() {
  };

  public boolean shouldEvaluateChildrenByDefault(@NotNull XDebugSession session) {
    return false;
  }
}
