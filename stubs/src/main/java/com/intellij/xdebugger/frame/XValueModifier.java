// Stand-in for the platform's XValueModifier: sets a value to the result of an expression.
package com.intellij.xdebugger.frame;

import com.intellij.xdebugger.XExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XValueModifier {
  public abstract void setValue(@NotNull XExpression expression, @NotNull XModificationCallback callback);

  @Nullable
  public String getInitialValueEditorText() {
    return null;
  }

  public interface XModificationCallback {
    void valueModified();

    void errorOccurred(@NotNull String errorMessage);
  }
}
