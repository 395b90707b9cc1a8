/*
 * Represents one stack frame of a Zend Debugger session, and evaluates expressions and lists
 * variables for it. Evaluation and the top frame's variables send a GetVarRequest over the live
 * connection and deserialize the returned content into ZendDebuggerExpressionValue trees. Deeper
 * frames build their variables from the parameter name/value pairs given at construction, with no
 * request. Variables pass through filters (isVar, isSuperGlobal, isVisible). Only $this and local
 * variables of the top frame are registered with myRuntimeEnvironment.
 */
package com.jetbrains.php.debug.zend.debugger;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpEvaluator;
import com.jetbrains.php.debug.common.PhpStackFrame;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerConnection;
import com.jetbrains.php.debug.zend.debugger.valueModel.ZendDebuggerExpression;
import com.jetbrains.php.debug.zend.debugger.valueModel.ZendDebuggerExpressionImpl;
import com.jetbrains.php.debug.zend.debugger.valueModel.ZendDebuggerExpressionValue;
import com.jetbrains.php.debug.zend.handlers.ZendDebuggerResponseHandler;
import com.jetbrains.php.debug.zend.messages.GetVarRequest;
import com.jetbrains.php.debug.zend.messages.GetVarResponse;
import com.jetbrains.php.lang.PhpLangUtil;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ZendDebuggerStackFrame extends PhpStackFrame<ZendDebuggerConnection> {
  // PHP expression that fetches $this, the local variables and the globals in one request
  protected final String[]GET_VARIABLES_PATH = {"array(" + "\"this\"=>(isset($this) ? array(\"this\"=>$this) : null)," + "\"vars\"=>get_defined_vars()," + "\"globals\"=>$GLOBALS" + ")"};
  /**
   * These are the frame's parameters as name and serialized-value pairs. computeStackVariables
   * reads them for frames below the top.
   */
  private final List<? extends Pair<String, String>> myParameters;

  public ZendDebuggerStackFrame(@NotNull PhpDebugProcess<ZendDebuggerConnection> debugProcess,
                                int stackDepth,
                                int stackSize,
                                @NotNull String fileName,
                                int lineNumber,
                                @NotNull String functionName,
                                @NotNull List<? extends Pair<String, String>> parameters,
                                @NotNull Runnable reloader) {
    super(debugProcess, reloader, fileName, lineNumber - 1, functionName, stackSize, stackDepth);
    myParameters = parameters;
  }

  @NotNull
  @Override
  protected XDebuggerEvaluator createEvaluator() {
    XDebugSession session = getDebugProcess().getSession();
    return new PhpEvaluator(session.getProject(), session.getCurrentPosition()) {
      @Override
      public void evaluateExpression(@NotNull String expressionToEvaluate,
                                     @NotNull String presentation,
                                     @NotNull final String expression,
                                     @NotNull String evalCacheKey,
                                     @NotNull final XEvaluationCallback callback,
                                     @Nullable XSourcePosition expressionPosition) {
        ZendDebuggerConnection connection = getDebugProcess().getConnection();
        // Without a connection the callback gets a generic debug error, and nothing is sent.
        if (connection == null) {
          callback.errorOccurred(PhpBundle.message("debug.error"));
          return;
        }

        // The debugger receives expressionToEvaluate. The result is labelled with expression and
        // presentation, so what is displayed can differ from what was evaluated.
        connection.send(new GetVarRequest(expressionToEvaluate), new ZendDebuggerResponseHandler<GetVarResponse>() {
          @Override
          public void onSuccessResponse(@NotNull GetVarResponse message) {
            ZendDebuggerExpressionImpl zendExpression = new ZendDebuggerExpressionImpl(expression, presentation);
            String variableContent = message.getVariableContent();
            Project project = ZendDebuggerStackFrame.this.getDebugProcess().getSession().getProject();
            // The content string is encoded as UTF-8 bytes, which the deserializer reads into a
            // value tree rooted at zendExpression.
            ZendDebuggerExpressionValue value = ZendDebuggerExpressionValue.deserialize(project, zendExpression, variableContent.getBytes(StandardCharsets.UTF_8));
            // A failed evaluation comes back as the string value "IDE_EVAL_ERR". It is turned into
            // an evaluation error instead of being shown as a value.
            if (value.isString() && "IDE_EVAL_ERR".equals(value.getValue())) {
              callback.errorOccurred(PhpBundle.message("debug.error.cannot.evaluate.expression"));
            } else {
              zendExpression.setValue(value);
              callback.evaluated(new ZendDebuggerValue(ZendDebuggerStackFrame.this.getDebugProcess(), zendExpression));
            }
          }

          @Override
          public void onErrorResponse(@NotNull GetVarResponse message) {
            callback.errorOccurred(PhpBundle.message("debug.error.cannot.evaluate.expression"));
          }
        });
      }
    };
  }

  @Override
  protected void computeVariables(@NotNull XCompositeNode node) {
    // Only the top frame (depth 0) asks the debugger for live variables. Every other frame shows
    // just its stored parameters.
    if (getDepth() == 0) {
      computeLocalVariables(node);
    } else {
      computeStackVariables(node);
    }
  }

  private void computeLocalVariables(@NotNull final XCompositeNode node) {
    ZendDebuggerConnection connection = getDebugProcess().getConnection();
    if (connection == null) {
      // The node is completed with an empty list, so loading still ends when there is no
      // connection.
      node.addChildren(XValueChildrenList.EMPTY, true);
      return;
    }

    // One request evaluates the GET_VARIABLES_PATH expression. It returns a single array keyed
    // "this", "vars" and "globals", which the loop below unpacks by key.
    connection.send(new GetVarRequest(2, GET_VARIABLES_PATH),
                    new ZendDebuggerResponseHandler<GetVarResponse>() {

                      @Override
                      public void onSuccessResponse(@NotNull GetVarResponse message) {
                        String variableContent = message.getVariableContent();
                        Project project = ZendDebuggerStackFrame.this.getDebugProcess().getSession().getProject();
                        ZendDebuggerExpressionValue globalsValue =
                          ZendDebuggerExpressionValue.deserialize(project, null, variableContent.getBytes(StandardCharsets.UTF_8));
                        XValueChildrenList values = new XValueChildrenList();
                        ZendDebuggerExpression[] children = globalsValue.getChildren();
                        for (ZendDebuggerExpression child : children) {
                          // The "this" entry holds array("this"=>$this) when $this is set. Its
                          // children therefore give one entry named this, which is added without
                          // the isVar or isVisible filters.
                          if (PhpLangUtil.equalsVariableNames("this", child.getLastName())) {
                            ZendDebuggerExpressionValue value = child.getValue();
                            for (ZendDebuggerExpression valueChild : value.getChildren()) {
                              addVariable(values, valueChild.getLastName(), new ZendDebuggerValue(getDebugProcess(), valueChild));
                            }
                          } else if ("vars".equals(child.getLastName())) {
                            ZendDebuggerExpressionValue value = child.getValue();
                            for (ZendDebuggerExpression valueChild : value.getChildren()) {
                              String variableName = valueChild.getLastName();
                              if (isVar(variableName) && isVisible(valueChild)) {
                                addVariable(values, variableName, new ZendDebuggerValue(getDebugProcess(), valueChild));
                              }
                            }
                          } else if ("globals".equals(child.getLastName())) {
                            ZendDebuggerExpressionValue value = child.getValue();
                            for (ZendDebuggerExpression valueChild : value.getChildren()) {
                              String variableName = valueChild.getLastName();
                              if (isSuperGlobal(variableName) && isVisible(valueChild)) {
                                values.add(variableName, new ZendDebuggerValue(getDebugProcess(), valueChild));
                              }
                            }
                          }
                        }
                        // The node gets all collected children in one call and is marked as
                        // complete.
                        node.addChildren(values, true);
                      }
                    });
  }

  private void addVariable(@NotNull XValueChildrenList values, @NotNull String variableName, @NotNull ZendDebuggerValue value) {
    // Each value is registered with the frame's runtime environment before it is added to the list
    // shown in the node.
    myRuntimeEnvironment.registerVariable(value);
    values.add(variableName, value);
  }

  private void computeStackVariables(@NotNull XCompositeNode node) {
    ZendDebuggerConnection connection = getDebugProcess().getConnection();
    if (connection == null) {
      // Without a connection the node is completed with an empty list, so loading still ends.
      node.addChildren(XValueChildrenList.EMPTY, true);
      return;
    }
    // The values come from the stored pairs alone. Each parameter's second element is deserialized
    // under an expression whose name and presentation are the parameter name.
    XValueChildrenList values = new XValueChildrenList();
    for (Pair<String, String> parameter  : myParameters) {
      String variableName = parameter.getFirst();
      ZendDebuggerExpression zendExpression = new ZendDebuggerExpressionImpl(variableName, variableName);
      Project project = getDebugProcess().getSession().getProject();
      zendExpression.setValue(ZendDebuggerExpressionValue.deserialize(project, zendExpression, parameter.getSecond()));
      // ZendDebuggerStackValue carries this frame's depth, unlike the ZendDebuggerValue used for
      // the top frame.
      values.add(zendExpression.getLastName(), new ZendDebuggerStackValue(getDebugProcess(), zendExpression, getDepth()));
    }
    node.addChildren(values, true);
  }

  /**
   * A superglobal with no children is hidden when empty superglobals are set to be hidden, so an
   * empty $_POST returns false then. Any other variable is hidden only when isEvalCache matches
   * its name.
   */
  private boolean isVisible(@NotNull ZendDebuggerExpression variable) {
    String variableName = variable.getLastName();
    if (PhpLangUtil.isSuperGlobal(variableName)) {
      ZendDebuggerExpressionValue value = variable.getValue();
      if (value.getChildrenCount() == 0) {
        return !isHideEmptySuperGlobals();
      }
    }
    return !isEvalCache(variableName);
  }
}
