// Stand-in for the platform's WatchNodeImpl: the node of a watched expression in the debugger's Watches tree.
package com.intellij.xdebugger.impl.ui.tree.nodes;

import com.intellij.xdebugger.frame.XValue;

import org.jetbrains.annotations.NotNull;

public class WatchNodeImpl extends XValueNodeImpl {
  public WatchNodeImpl(@NotNull String expression, @NotNull XValue value) {
    super(expression, value);
  }
}
