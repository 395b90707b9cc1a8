// Stand-in for the platform's XValueCompactPresentation: a presentation that may render a one-line summary of a node's children.
package com.intellij.xdebugger.impl.evaluate;

import com.intellij.xdebugger.frame.presentation.XValuePresentation.XValueTextRenderer;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface XValueCompactPresentation {
  void renderValue(@NotNull XValueTextRenderer renderer, @Nullable XValueNodeImpl node);
}
