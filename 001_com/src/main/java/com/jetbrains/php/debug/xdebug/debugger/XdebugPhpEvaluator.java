/*
 * Evaluates a PHP expression for the debugger UI by sending an eval request over the current
 * Xdebug connection and turning the reply into either an XdebugValue or an error message. The
 * project's debug output encoding is used both to build the request and to decode the reply. The
 * stack depth given at construction is stored in every value this evaluator produces.
 */
package com.jetbrains.php.debug.xdebug.debugger;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpEvaluator;
import com.jetbrains.php.debug.xdebug.connection.XdebugConnection;
import com.jetbrains.php.debug.xdebug.dbgp.messages.EvalRequest;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpProperty;
import com.jetbrains.php.debug.xdebug.handlers.DbgpEvalResponseHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XdebugPhpEvaluator extends PhpEvaluator {
  private final PhpDebugProcess<XdebugConnection> myDebugProcess;
  private final int myDepth;

  public XdebugPhpEvaluator(@NotNull Project project, @Nullable XSourcePosition debuggerPosition, @NotNull PhpDebugProcess<XdebugConnection> debugProcess, int depth) {
    super(project, debuggerPosition);
    myDebugProcess = debugProcess;
    myDepth = depth;
  }

  @Override
  protected void evaluateExpression(@NotNull String expressionToEvaluate,
                                    @NotNull String presentation,
                                    @NotNull String expression,
                                    @NotNull String evalCacheKey,
                                    @NotNull XDebuggerEvaluator.XEvaluationCallback callback,
                                    @Nullable XSourcePosition expressionPosition) {
    // The encoding is read once and passed to both EvalRequest and DbgpEvalResponseHandler, so the
    // request and the reply use the same encoding.
    final Project project = myDebugProcess.getSession().getProject();
    final String encoding = PhpDebugUtil.getDebugOutputEncoding(project);
    final XdebugConnection connection = myDebugProcess.getConnection();

    // With no connection, the callback is still answered with a generic error message, so the
    // caller is never left without a result.
    if (connection == null) {
      callback.errorOccurred(PhpBundle.message("debug.error"));
      return;
    }

    connection.send(new EvalRequest(expressionToEvaluate, encoding), new DbgpEvalResponseHandler(encoding) {
      @Override
      public void onEvalSuccess(@NotNull DbgpProperty property) {
        // The value keeps both the presentation text and the evaluated expression along with its
        // cache key. The remaining optional arguments are passed as null or false.
        callback.evaluated(new XdebugValue(myDebugProcess, myDepth, 1, property, presentation, null, null, false, expression, evalCacheKey));
      }

      @Override
      public void onEvalError(@NotNull @NlsSafe String errorMessage) {
        callback.errorOccurred(errorMessage);
      }
    });
  }
}
