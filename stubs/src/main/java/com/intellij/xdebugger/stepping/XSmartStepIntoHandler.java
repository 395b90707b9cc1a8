// Stand-in for the platform's XSmartStepIntoHandler: lists the calls of a line and steps into the chosen one.
package com.intellij.xdebugger.stepping;

import com.intellij.xdebugger.XSourcePosition;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class XSmartStepIntoHandler<V extends XSmartStepIntoVariant> {
  @NotNull
  public abstract List<V> computeSmartStepVariants(@NotNull XSourcePosition position);

  public abstract void startStepInto(@NotNull V variant);

  public String getPopupTitle(@NotNull XSourcePosition position) {
    return "Method to Step Into";
  }
}
