// Stand-in for the platform's XExpression: the text of an expression typed in the debugger.
package com.intellij.xdebugger;

import org.jetbrains.annotations.NotNull;

public interface XExpression {
  @NotNull
  String getExpression();
}
