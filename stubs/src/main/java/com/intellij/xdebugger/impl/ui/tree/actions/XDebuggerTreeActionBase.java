// Stand-in for the platform's XDebuggerTreeActionBase: an action on the value node selected in a debugger tree, which the
// data context names under SELECTED_NODE.
package com.intellij.xdebugger.impl.ui.tree.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XDebuggerTreeActionBase extends AnAction {
  public static final DataKey<XValueNodeImpl> SELECTED_NODE = DataKey.create("xdebugger.tree.selected.node");

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    XValueNodeImpl node = getSelectedNode(e.getDataContext());
    if (node != null && node.getName() != null) {
      perform(node, node.getName(), e);
    }
  }

  protected abstract void perform(XValueNodeImpl node, @NotNull String nodeName, AnActionEvent e);

  protected boolean isEnabled(@NotNull XValueNodeImpl node, @NotNull AnActionEvent e) {
    return node.getName() != null;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    XValueNodeImpl node = getSelectedNode(e.getDataContext());
    e.getPresentation().setEnabled(node != null && isEnabled(node, e));
  }

  /**
   * This stub reads the node from the SELECTED_NODE data key, while the platform takes the first
   * selected value node of the debugger tree in the context.
   */
  public static @Nullable XValueNodeImpl getSelectedNode(@NotNull DataContext dataContext) {
    return SELECTED_NODE.getData(dataContext);
  }
}
