/*
 * Shared base for debugger-tree actions that act only on values from the Zend Debugger and Xdebug
 * value types. isEnabled and update both go through isApplicable, so a subclass that overrides it
 * changes enabling and visibility together. A subclass can turn the selected node into an
 * expression with getVariableFullName and pass the result straight to copyInClipboard, which
 * ignores null.
 */
package com.jetbrains.php.debug.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeActionBase;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;
import com.jetbrains.php.debug.xdebug.debugger.XdebugValue;
import com.jetbrains.php.debug.zend.debugger.ZendDebuggerValue;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpCopyBaseAction extends XDebuggerTreeActionBase implements DumbAware {
  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // Update checks run on a background thread; the checks here only inspect the selected node's
    // value type.
    return ActionUpdateThread.BGT;
  }

  @Override
  protected boolean isEnabled(@NotNull XValueNodeImpl node, @NotNull AnActionEvent e) {
    if (!super.isEnabled(node, e)) {
      return false;
    }

    // The container of an XValueNodeImpl is taken to be an XValue; a node holding another
    // container type would fail here.
    XValue value = node.getValueContainer();
    return isApplicable(value);
  }

  /**
   * Overridable filter; null yields false because instanceof fails on null.
   */
  protected boolean isApplicable(@Nullable XValue value) {
    return (value instanceof ZendDebuggerValue) || (value instanceof XdebugValue);
  }

  /**
   * Xdebug values with a non-null myParentFullName give their evaluation expression, other Xdebug
   * values give nodeName as passed in, Zend values always give their evaluation expression, and
   * any other container gives null.
   */
  protected static @Nullable String getVariableFullName(@NotNull XValueNodeImpl node, @NotNull String nodeName) {
    XValue valueContainer = node.getValueContainer();
    if (valueContainer instanceof XdebugValue) {
      XdebugValue xdebugValue = (XdebugValue)valueContainer;
      String expression = xdebugValue.getEvaluationExpression();
      if (xdebugValue.myParentFullName != null) {
        return expression;
      }
      else {
        return nodeName;
      }
    }
    else if (valueContainer instanceof ZendDebuggerValue) {
      ZendDebuggerValue zendDebuggerValue = (ZendDebuggerValue)valueContainer;
      return zendDebuggerValue.getEvaluationExpression();
    }

    // todo: handle other cases
    return null;
  }

  protected void copyInClipboard(@Nullable String text) {
    // A null name, such as the one returned for an unsupported value type, leaves the clipboard
    // untouched.
    if (text != null) {
      Transferable content = new StringSelection(text);
      CopyPasteManager.getInstance().setContents(content);
    }
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    super.update(e);
    XValueNodeImpl node = getSelectedNode(e.getDataContext());
    Presentation presentation = e.getPresentation();
    boolean visible = true;
    if (node == null || !isApplicable(node.getValueContainer())) {
      visible = false;
    }
    // Only visibility is forced on here; the enabled flag stays as super.update left it.
    if (visible) {
      presentation.setVisible(true);
    }
    else {
      presentation.setEnabledAndVisible(false);
    }
  }
}
