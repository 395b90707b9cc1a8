// Stand-in for the platform's XValueNodeImpl: a variables-tree node of one value (a Swing tree node under its parent's),
// keeping the presentation it was given.
package com.intellij.xdebugger.impl.ui.tree.nodes;

import com.intellij.xdebugger.frame.XFullValueEvaluator;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XValueNodeImpl extends DefaultMutableTreeNode implements XValueNode {
  private final String myName;
  private final XValue myValue;
  private XValuePresentation myPresentation;
  private XFullValueEvaluator myFullValueEvaluator;

  public XValueNodeImpl(@NotNull String name, @NotNull XValue value) {
    myName = name;
    myValue = value;
  }

  @NotNull
  public XValue getValueContainer() {
    return myValue;
  }

  public String getName() {
    return myName;
  }

  /**
   * This stub ignores the icon and hasChildren and redraws nothing, while the platform's node also
   * shows the icon and child state in the tree.
   */
  @Override
  public void setPresentation(@Nullable Icon icon, @NotNull XValuePresentation presentation, boolean hasChildren) {
    myPresentation = presentation;
  }

  @Override
  public void setFullValueEvaluator(@NotNull XFullValueEvaluator fullValueEvaluator) {
    myFullValueEvaluator = fullValueEvaluator;
  }

  public XValuePresentation getValuePresentation() {
    return myPresentation;
  }

  public XFullValueEvaluator getFullValueEvaluator() {
    return myFullValueEvaluator;
  }
}
