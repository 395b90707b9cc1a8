// Stand-in for the platform's XSmartStepIntoVariant: one call on the current line that smart step into can enter.
package com.intellij.xdebugger.stepping;

import com.intellij.openapi.util.TextRange;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XSmartStepIntoVariant {
  @Nullable
  public Icon getIcon() {
    return null;
  }

  @NotNull
  public abstract String getText();

  @Nullable
  public TextRange getHighlightRange() {
    return null;
  }
}
