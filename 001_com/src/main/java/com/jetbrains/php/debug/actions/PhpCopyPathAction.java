/*
 * Debugger-tree action that copies a Zend Debugger or Xdebug variable's full name to the
 * clipboard, following the same choice of text as the copy base action without extending it.
 * isEnabled also rejects any node that lies under a watch node, found by walking the Swing tree
 * upward, and because that walk asserts the event dispatch thread the action declares EDT updates.
 * perform reads the node's value and passes it, with the displayed node name, to
 * copyFullVariableName.
 */
package com.jetbrains.php.debug.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.concurrency.annotations.RequiresEdt;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueContainer;
import com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeActionBase;
import com.intellij.xdebugger.impl.ui.tree.nodes.WatchNodeImpl;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;
import com.jetbrains.php.debug.xdebug.debugger.XdebugValue;
import com.jetbrains.php.debug.zend.debugger.ZendDebuggerValue;

import java.awt.datatransfer.StringSelection;

import javax.swing.tree.TreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCopyPathAction extends XDebuggerTreeActionBase implements DumbAware {

  /**
   * Walks from the node through each ancestor up to the root; returns true if any of them, the
   * node itself included, is a WatchNodeImpl.
   */
  @RequiresEdt
  private static boolean isWatchesNode(@NotNull XValueNodeImpl node) {
    ThreadingAssertions.assertEventDispatchThread();
    for (TreeNode n = node; n != null; n = n.getParent()) {
      if (n instanceof WatchNodeImpl) return true;
    }
    return false;
  }

  @Override
  protected boolean isEnabled(@NotNull XValueNodeImpl node, @NotNull AnActionEvent e) {
    if (!super.isEnabled(node, e)) return false;

    // update does not repeat this check, so the watches condition only affects isEnabled.
    if (isWatchesNode(node)) return false;

    XValue value = node.getValueContainer();
    return ((value instanceof ZendDebuggerValue) || (value instanceof XdebugValue));
  }

  @Override
  protected void perform(XValueNodeImpl node, @NotNull String nodeName, AnActionEvent e) {
    XValue valueContainer = node.getValueContainer();
    copyFullVariableName(nodeName, valueContainer);
  }

  /**
   * Picks the copied text: an Xdebug value with myParentFullName set gives its evaluation
   * expression, one without it gives nodeName unchanged, a Zend value gives its evaluation
   * expression, and anything else, including null, copies nothing.
   */
  protected void copyFullVariableName(@NotNull String nodeName, @Nullable XValueContainer valueContainer) {
    if (valueContainer instanceof XdebugValue) {
      XdebugValue xdebugValue = (XdebugValue)valueContainer;
      String expression = xdebugValue.getEvaluationExpression();
      if (xdebugValue.myParentFullName != null) {
        CopyPasteManager.getInstance().setContents(new StringSelection(expression));
      }
      else {
        CopyPasteManager.getInstance().setContents(new StringSelection(nodeName));
      }
    }
    else if (valueContainer instanceof ZendDebuggerValue) {
      ZendDebuggerValue zendDebuggerValue = (ZendDebuggerValue)valueContainer;
      String expression = zendDebuggerValue.getEvaluationExpression();
      CopyPasteManager.getInstance().setContents(new StringSelection(expression));
    }

    // todo: handle other cases
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    super.update(e);
    XValueNodeImpl node = getSelectedNode(e.getDataContext());
    Presentation presentation = e.getPresentation();
    boolean visible = true;
    // Same type test as isEnabled but without the watches check; hiding also disables the action.
    if (node == null || !((node.getValueContainer() instanceof ZendDebuggerValue) ||
                          (node.getValueContainer() instanceof XdebugValue))) {
      visible = false;
    }
    if (visible) {
      presentation.setVisible(true);
    }
    else {
      presentation.setEnabledAndVisible(false);
    }
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // EDT is needed because isEnabled calls isWatchesNode, which asserts that thread.
    return ActionUpdateThread.EDT;
  }
}
