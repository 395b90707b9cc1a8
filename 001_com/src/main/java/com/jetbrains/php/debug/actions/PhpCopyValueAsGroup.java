/*
 * Popup group offering copy-as variants for a selected Zend Debugger or Xdebug value: print_r,
 * var_export and json_encode. update hides the group for any other selection and, on the first
 * applicable selection, fills the child list, which getChildren then returns as it is.
 */
package com.jetbrains.php.debug.actions;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAware;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeActionBase;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;
import com.jetbrains.php.debug.xdebug.debugger.XdebugValue;
import com.jetbrains.php.debug.zend.debugger.ZendDebuggerValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCopyValueAsGroup extends ActionGroup implements DumbAware {
  /**
   * Starts empty and is replaced once; volatile so that a list built during a background update is
   * seen by whichever thread calls getChildren.
   */
  private volatile AnAction[] myChildren = EMPTY_ARRAY;

  private static final String PRINT_R = "print_r";
  private static final String PRINT_R_TEXT = "print__r";
  private static final String VAR_EXPORT = "var_export";
  private static final String VAR_EXPORT_TEXT = "var__export";

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.BGT;
  }

  @Override
  public void update(final @NotNull AnActionEvent e) {
    super.update(e);
    final XValueNodeImpl node = XDebuggerTreeActionBase.getSelectedNode(e.getDataContext());
    final XValue value = node == null ? null :  node.getValueContainer();
    if (value == null || !isApplicable(value)) {
      e.getPresentation().setEnabledAndVisible(false);
      return;
    }

    // Built lazily, only after an applicable value has been seen, and reused for every later
    // update.
    if (myChildren.length == 0) {
      myChildren = new AnAction[]{
        new PhpCopyAsBaseAction(PRINT_R, PRINT_R_TEXT),
        new PhpCopyAsBaseAction(VAR_EXPORT, VAR_EXPORT_TEXT),
        new PhpCopyAsJsonAction()
      };
    }

    e.getPresentation().setEnabledAndVisible(true);
  }

  private static boolean isApplicable(@Nullable XValue value) {
    return (value instanceof ZendDebuggerValue) || (value instanceof XdebugValue);
  }

  @Override
  public AnAction @NotNull [] getChildren(@Nullable AnActionEvent e) {
    return myChildren;
  }

  /**
   * JSON variant whose wrapExpressionIntoFunction wraps the full name in a single call to
   * getFunctionName(); if that returns json_encode, a full name $a becomes json_encode($a).
   */
  private static class PhpCopyAsJsonAction extends PhpCopyAsBaseAction {
    private static final String TEXT = "json__encode";
    private static final String JSON = "json_encode";

    PhpCopyAsJsonAction() {
      super(JSON, TEXT);
    }

    @Override
    protected @NotNull String wrapExpressionIntoFunction(@NotNull String fullName) {
      return getFunctionName() + "(" + fullName + ")";
    }
  }
}
