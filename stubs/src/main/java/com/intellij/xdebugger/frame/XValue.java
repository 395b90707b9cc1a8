// Stand-in for the platform's XValue: a value of the debugged program, shown in the variables tree.
package com.intellij.xdebugger.frame;

import com.intellij.util.ThreeState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XValue extends XValueContainer {
  public abstract void computePresentation(@NotNull XValueNode node, @NotNull XValuePlace place);

  @Nullable
  public String getEvaluationExpression() {
    return null;
  }

  @Nullable
  public XValueModifier getModifier() {
    return null;
  }

  public void computeSourcePosition(@NotNull XNavigatable navigatable) {
    navigatable.setSourcePosition(null);
  }

  @NotNull
  public ThreeState computeInlineDebuggerData(@NotNull XInlineDebuggerDataCallback callback) {
    return ThreeState.UNSURE;
  }

  public boolean canNavigateToTypeSource() {
    return false;
  }

  public void computeTypeSourcePosition(@NotNull XNavigatable navigatable) {
    navigatable.setSourcePosition(null);
  }
}
