package com.jetbrains.php.debug.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.impl.ui.DebuggerUIUtil;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;
import com.jetbrains.php.debug.TypeInfo;
import com.jetbrains.php.debug.common.PhpEvaluationResultProcessor;
import com.jetbrains.php.debug.common.PhpEvaluator;
import com.jetbrains.php.debug.common.PhpNavigatableValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Copies the selected variable's value as a PHP function prints it: the debugger evaluates the function on the
 * variable's full expression in the current frame (print_r and var_export with their return flag) and the text it
 * returns goes to the clipboard.
 */
public class PhpCopyAsBaseAction extends PhpCopyBaseAction {
  private static final Logger LOG = Logger.getInstance(PhpCopyAsBaseAction.class);
  private final String myFunctionName;
  private final String myText;

  /** The text is the menu's, with a doubled underscore for each underscore of the function's name. */
  public PhpCopyAsBaseAction(@NotNull String functionName, @NotNull String text) {
    myFunctionName = functionName;
    myText = text;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    super.update(e);
    // Set after super.update, so this text is what the menu shows, whatever the base action left
    // there.
    e.getPresentation().setText(myText);
  }

  public @NotNull String getFunctionName() {
    return myFunctionName;
  }

  protected @NotNull String wrapExpressionIntoFunction(@NotNull String fullName) {
    // "print_r" on "$a['b']" gives "print_r($a['b'], true)". The true flag makes PHP return the
    // text instead of printing it to the script's output.
    return myFunctionName + "(" + fullName + ", true)";
  }

  @Override
  protected void perform(XValueNodeImpl node, @NotNull String nodeName, AnActionEvent e) {
    String fullName = getVariableFullName(node, nodeName);
    XDebugSession session = DebuggerUIUtil.getSession(e);
    XStackFrame frame = session == null ? null : session.getCurrentStackFrame();
    XDebuggerEvaluator evaluator = frame == null ? null : frame.getEvaluator();
    // Without a name, a suspended frame or a PHP evaluator, nothing is copied and the user is not
    // told.
    if (fullName == null || !(evaluator instanceof PhpEvaluator)) return;
    ((PhpEvaluator)evaluator).evaluateCodeFragment(wrapExpressionIntoFunction(fullName), new PhpEvaluationResultProcessor() {
      @Override
      public void success(@NotNull String value, @NotNull TypeInfo typeInfo, @NotNull PhpNavigatableValue navigatableValue) {
        copyInClipboard(value);
      }

      @Override
      public void error(@Nullable String errorMessage) {
        // A failed evaluation is only logged; the clipboard is left as it was.
        LOG.warn(myFunctionName + " of " + fullName + " failed: " + errorMessage);
      }
    });
  }
}
