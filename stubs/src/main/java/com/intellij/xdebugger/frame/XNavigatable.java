// Stand-in for the platform's XNavigatable: receives the source position a value navigates to.
package com.intellij.xdebugger.frame;

import com.intellij.xdebugger.XSourcePosition;

import org.jetbrains.annotations.Nullable;

public interface XNavigatable {
  void setSourcePosition(@Nullable XSourcePosition sourcePosition);
}
