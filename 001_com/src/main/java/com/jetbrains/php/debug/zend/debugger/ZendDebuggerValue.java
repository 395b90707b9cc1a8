/*
 * Wraps one ZendDebuggerExpression for the debugger tree, reading its name, type, text and
 * children from the expression's current value. Presentation and the inline helpers
 * (getLoadedChildren, getChildren, getPresentableValue) work only on what is already loaded. Only
 * computeChildren may go back to the debugger: it sends a GetVarRequest for the full name,
 * replaces the expression's value with the deserialized reply, then lists the children. Children
 * are built through createChild, which subclasses override to keep their own kind.
 */
package com.jetbrains.php.debug.zend.debugger;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.XValuePlace;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpEvaluationResultProcessor;
import com.jetbrains.php.debug.common.PhpNavigatableValue;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerConnection;
import com.jetbrains.php.debug.zend.debugger.valueModel.ZendDebuggerExpression;
import com.jetbrains.php.debug.zend.debugger.valueModel.ZendDebuggerExpressionValue;
import com.jetbrains.php.debug.zend.handlers.ZendDebuggerResponseHandler;
import com.jetbrains.php.debug.zend.messages.GetVarRequest;
import com.jetbrains.php.debug.zend.messages.GetVarResponse;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A value of the debugger's tree for one Zend Debugger expression. Children the debugger did not send with
 * the value are fetched by evaluating the expression again in the suspended frame.
 */
public class ZendDebuggerValue extends PhpNavigatableValue {
  /**
   * Passed on to every child through createChild. Its connection may be null, and then only the
   * children already held are shown.
   */
  protected final PhpDebugProcess<ZendDebuggerConnection> myDebugProcess;
  protected final ZendDebuggerExpression myExpression;

  public ZendDebuggerValue(@NotNull PhpDebugProcess<ZendDebuggerConnection> debugProcess, @NotNull ZendDebuggerExpression expression) {
    myDebugProcess = debugProcess;
    myExpression = expression;
  }

  @NotNull
  public String getEvaluationExpression() {
    return myExpression.getFullName();
  }

  @Override
  public String getName() {
    return myExpression.getLastName();
  }

  @Override
  public String getShortName() {
    return getName();
  }

  @Override
  @NotNull
  public String getPresentableName() {
    // Variable names are shown without their leading dollar sign, so "$count" appears as "count".
    return StringUtil.trimStart(getName(), "$");
  }

  @NotNull
  protected ZendDebuggerExpressionValue getValue() {
    return myExpression.getValue();
  }

  @Override
  public void computePresentation(@NotNull XValueNode node, @NotNull XValuePlace place) {
    ZendDebuggerExpressionValue value = getValue();
    // The node is marked expandable when the value reports more than zero children, whether or not
    // they are loaded yet.
    node.setPresentation(ZendDebuggerExpressionValue.getIcon(value),
                         createPresentation(value.getValueAsString(), value.getTypeAsString(), value),
                         value.getChildrenCount() > 0);
  }

  @Override
  public void computeChildren(@NotNull XCompositeNode node) {
    ZendDebuggerExpressionValue value = getValue();
    ZendDebuggerConnection connection = myDebugProcess.getConnection();
    // No request is sent when the value is fully loaded or there is no connection; the children
    // already held are shown instead.
    if (value.isFullyLoaded() || connection == null) {
      addChildren(node, value);
      return;
    }
    connection.send(new GetVarRequest(myExpression.getFullName()), new ZendDebuggerResponseHandler<GetVarResponse>() {
      @Override
      public void onSuccessResponse(@NotNull GetVarResponse message) {
        Project project = getSession().getProject();
        // The reply's text is re-encoded as UTF-8 bytes and deserialized against this expression.
        // The result replaces the expression's value, so later getValue calls return it.
        myExpression.setValue(ZendDebuggerExpressionValue.deserialize(project, myExpression,
                                                                      message.getVariableContent().getBytes(StandardCharsets.UTF_8)));
        addChildren(node, getValue());
      }

      @Override
      public void onErrorResponse(@NotNull GetVarResponse message) {
        super.onErrorResponse(message);
        // On an error response, the node is still given the children already held.
        addChildren(node, getValue());
      }
    });
  }

  protected void addChildren(@NotNull XCompositeNode node, @NotNull ZendDebuggerExpressionValue value) {
    XValueChildrenList children = new XValueChildrenList();
    for (ZendDebuggerExpression child : value.getChildren()) {
      children.add(child.getLastName(), createChild(child));
    }
    // Passing true marks this list as the last one for the node.
    node.addChildren(children, true);
  }

  @NotNull
  protected ZendDebuggerValue createChild(@NotNull ZendDebuggerExpression child) {
    return new ZendDebuggerValue(myDebugProcess, child);
  }

  @Override
  @Nullable
  public Map<String, String> getLoadedChildren() {
    ZendDebuggerExpressionValue value = getValue();
    // Primitives have no child map, and null here tells the caller there is nothing to list.
    if (value.isPrimitive()) {
      return null;
    }
    Map<String, String> children = new LinkedHashMap<>();
    for (ZendDebuggerExpression child : value.getChildren()) {
      children.put(child.getLastName(), child.getValue().getValueAsString());
    }
    return children;
  }

  @Override
  @NotNull
  public String getPresentableValue() {
    ZendDebuggerExpressionValue value = getValue();
    // Objects show their class name rather than a value string.
    return value.isObject() ? value.getTypeAsString() : value.getValueAsString();
  }

  @Override
  protected boolean isArray() {
    return getValue().isArray();
  }

  @Override
  protected boolean isObject() {
    return getValue().isObject();
  }

  /**
   * Up to count of the loaded children, each as "key => value" unless its key is its position.
   */
  @Override
  protected List<String> getChildren(int count) {
    ZendDebuggerExpressionValue value = getValue();
    List<String> result = new ArrayList<>();
    if (value.isPrimitive()) {
      result.add(value.getValueAsString());
      return result;
    }
    ZendDebuggerExpression[] children = value.getChildren();
    for (int i = 0; i < children.length && i < count; i++) {
      ZendDebuggerExpression child = children[i];
      ZendDebuggerExpressionValue childValue = child.getValue();
      String presentation = wrapPresentableValue(childValue, childValue.isObject() ? childValue.getTypeAsString() : childValue.getValueAsString());
      // A key equal to its position is left out. For children keyed "0", "1" and "name" with texts
      // a, b and c, the result is "a", "b", "name => c".
      result.add(child.getLastName().equals(String.valueOf(i)) ? presentation : child.getLastName() + " => " + presentation);
    }
    return result;
  }

  @Override
  protected int getChildrenCount() {
    return getValue().getChildrenCount();
  }

  @Override
  protected XDebugSession getSession() {
    return myDebugProcess.getSession();
  }

  @Override
  @NotNull
  protected PhpType calculateType() {
    ZendDebuggerExpressionValue value = getValue();
    return switch (value.getType()) {
      // An object's type text is its class name, which is made fully qualified.
      case ZendDebuggerExpressionValue.OBJECT_TYPE -> new PhpType().add(PhpLangUtil.toFQN(value.getTypeAsString()));
      case ZendDebuggerExpressionValue.ARRAY_TYPE -> PhpType.ARRAY;
      case ZendDebuggerExpressionValue.STRING_TYPE -> PhpType.STRING;
      case ZendDebuggerExpressionValue.INT_TYPE -> PhpType.INT;
      case ZendDebuggerExpressionValue.DOUBLE_TYPE -> PhpType.FLOAT;
      case ZendDebuggerExpressionValue.BOOLEAN_TYPE -> PhpType.BOOLEAN;
      case ZendDebuggerExpressionValue.RESOURCE_TYPE -> PhpType.RESOURCE;
      case ZendDebuggerExpressionValue.NULL_TYPE -> PhpType.NULL;
      // Any type code not listed above gives an empty type.
      default -> PhpType.EMPTY;
    };
  }

  /**
   * The value holds all the debugger sent for it, so its text is the full value.
   */
  @Override
  public void processFullValue(@NotNull PhpEvaluationResultProcessor processor) {
    ZendDebuggerExpressionValue value = getValue();
    processor.success(value.getValueAsString(), value, this);
  }

  /**
   * A top-level variable resolves to the variable at the position, a direct child of $this to the field.
   */
  @Override
  @Nullable
  protected PsiElement findTargetElement(@NotNull Project project, @NotNull XSourcePosition position, @NotNull Editor editor) {
    String fullName = myExpression.getFullName();
    // Matches "$this->prop" when no further "->" follows the first seven characters (the length of
    // "$this->") and there is no index. So "$this->a" resolves to the field a, while "$this->a->b"
    // and "$this->a[0]" do not.
    if (fullName.startsWith("$this->") && fullName.indexOf("->", 7) < 0 && fullName.indexOf('[') < 0) {
      return findTargetField(project, position, editor, getName());
    }
    // Only an expression whose full name is its own name with a single leading "$", such as "$x",
    // is resolved as a variable.
    if (fullName.startsWith("$") && fullName.equals("$" + StringUtil.trimStart(getName(), "$"))) {
      return findTargetVariable(project, position, editor, fullName);
    }
    return null;
  }
}
