// Stand-in for the platform's XCompositeNode: a tree node that receives its children (or an error) once computed.
package com.intellij.xdebugger.frame;

import com.intellij.ui.SimpleTextAttributes;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface XCompositeNode {
  void addChildren(@NotNull XValueChildrenList children, boolean last);

  void setErrorMessage(@NotNull String errorMessage);

  /** The error, with a link after it (e.g. to the settings that would fix it). */
  void setErrorMessage(@NotNull String errorMessage, @Nullable XDebuggerTreeNodeHyperlink link);

  void setMessage(@NotNull String message, @Nullable Icon icon, @NotNull SimpleTextAttributes attributes, @Nullable XDebuggerTreeNodeHyperlink link);

  default boolean isObsolete() {
    return false;
  }

  default void tooManyChildren(int remaining) {
  }

  default void setAlreadySorted(boolean alreadySorted) {
  }
}
