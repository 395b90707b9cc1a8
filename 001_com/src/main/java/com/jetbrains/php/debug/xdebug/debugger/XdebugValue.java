/*
 * XdebugValue turns one DBGp property reported by Xdebug into a node of the debugger tree, with a
 * type label, an icon and a short value text, and keeps the stack depth and context id so every
 * later request targets the same frame and context. Children are paged in with property_get
 * requests, and truncated values are fetched on demand with property_value. Scalars can be edited
 * with property_set, all addressed by a full name taken from the property or rebuilt from the
 * parent's full name. Presentation can be refined later in the background: object text can be
 * replaced by a __toString result, and callable-like strings gain a Navigate link once the PHP
 * index resolves them.
 */
package com.jetbrains.php.debug.xdebug.debugger;

import com.intellij.codeInsight.navigation.PsiTargetNavigator;
import com.intellij.icons.AllIcons;
import com.intellij.ide.util.DefaultPsiElementCellRenderer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.concurrency.NonUrgentExecutor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.ImmediateFullValueEvaluator;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XFullValueEvaluator;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.intellij.xdebugger.frame.XValueModifier;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.XValuePlace;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.debug.PhpDebugSessionLogger;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpEvaluationResultProcessor;
import com.jetbrains.php.debug.common.PhpEvaluator;
import com.jetbrains.php.debug.common.PhpNavigatableValue;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.debug.xdebug.XdebugUtil;
import com.jetbrains.php.debug.xdebug.connection.XdebugConnection;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ErrorResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PropertyGetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PropertyGetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PropertySetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PropertyValueRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PropertyValueResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.SetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpProperty;
import com.jetbrains.php.debug.xdebug.handlers.DbgpResponseHandler;
import com.jetbrains.php.lang.PhpCallbackFunctionUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.awt.Font;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.Unmodifiable;

/**
 * Each instance holds one property plus the parent context (class name, full name, array flag)
 * that getFullName needs when the property carries no full name of its own.
 */
public final class XdebugValue extends PhpNavigatableValue {
  private static final Logger LOG = Logger.getInstance(XdebugValue.class);
  private static final String ANONYMOUS_CLASS = "class@anonymous";
  public static final String STATIC_SEPARATOR = "::";
  /**
   * Number of elements shown inline in the one-line preview of a primitive-typed array; an array
   * of 8 ints shows 5 values followed by "+3 more".
   */
  public static final int ARRAY_CHILDREN_LIMIT = 5;

  private final @NotNull PhpDebugProcess<XdebugConnection> myDebugProcess;
  /**
   * Depth and context are passed unchanged to every DBGp request and to every child, so nested
   * lookups stay in the same frame and variable context.
   */
  private final int myStackDepth;
  private final int myContextId;
  private final @NotNull DbgpProperty myProperty;
  /**
   * When set, getName returns this instead of the property's short name.
   */
  private final @Nullable String myNameOverride;
  /**
   * When set, getFullName returns it verbatim and skips both the property's full name and the
   * parent-based rebuild.
   */
  private final @Nullable String myFullNameOverride;
  /**
   * Only used with context id 1 in evaluateFullValue, where it selects an entry of the
   * $IDE_EVAL_CACHE variable instead of the derived full name.
   */
  private final String myEvalCacheKey;
  private static final String ARROW = "->";
  /**
   * The parent fields are read only when the property's own full name is empty, and in
   * findTargetElement to tell top-level variables from fields.
   */
  public final @Nullable String myParentClassName;
  public final String myParentFullName;
  private final boolean myParentIsArray;

  public XdebugValue(@NotNull PhpDebugProcess<XdebugConnection> debugProcess,
                     int stackDepth,
                     int contextId,
                     @NotNull DbgpProperty property,
                     @Nullable String nameOverride,
                     @Nullable String parentClassName,
                     @Nullable String parentFullName,
                     boolean parentIsArray,
                     @Nullable String fullNameOverride,
                     @Nullable String evalCacheKey) {
    myDebugProcess = debugProcess;
    myStackDepth = stackDepth;
    myContextId = contextId;
    myProperty = property;
    myNameOverride = nameOverride;
    myParentClassName = parentClassName;
    myParentFullName = parentFullName;
    myParentIsArray = parentIsArray;
    myFullNameOverride = fullNameOverride;
    myEvalCacheKey = evalCacheKey;
  }

  public XdebugValue(@NotNull PhpDebugProcess<XdebugConnection> debugProcess,
                     int stackDepth,
                     int contextId,
                     @NotNull DbgpProperty property) {
    // Constructor for a top-level value: no parent, no overrides and no eval cache key.
    this(debugProcess, stackDepth, contextId, property, null, null, null, false, null, null);
  }

  public ValueDescriptor getValue() {
    return getValue(myDebugProcess.getSession().getProject(), myProperty);
  }

  /**
   * Booleans are normalized through DbgpUtil.toBoolean, arrays whose children share one
   * non-extendable primitive type are rendered inline, and everything else uses the loaded text.
   * The array check runs before the null check, and arrays with mixed element types fall through
   * to the generic loaded value at the end.
   */
  public static @NotNull ValueDescriptor getValue(@NotNull Project project, @NotNull DbgpProperty property) {
    String encoding = PhpDebugUtil.getDebugOutputEncoding(project);

    if (property.isBoolean()) {
      boolean value = DbgpUtil.toBoolean(property.getLoadedValue(encoding).first);
      return new ValueDescriptor(value ? "true" : "false", false);
    }

    if (property.isArray()) {
      String type = getConcreteArrayType(property);
      // The type is non-null only when every loaded child has the same type; for [1, 2, 3] it is
      // the int type and the result is "[1, 2, 3]".
      if (type != null && PhpType.isNotExtendablePrimitiveType(type)) {
        List<String> children = StreamEx.of(property.getLoadedChildren())
          .limit(ARRAY_CHILDREN_LIMIT)
          .map(p -> {
            String value = p.getLoadedValue(encoding).getFirst();
            // String elements are shortened one by one so a long string cannot flood the preview.
            return PhpType.isString(type) ? compactString(value) : value;
          }).toList();
        // Uses the server-reported child count, not the loaded list, so elements not yet loaded
        // still count; a childCount of 12 gives "+7 more".
        int remainingCount = property.getChildCount() - ARRAY_CHILDREN_LIMIT;
        if (remainingCount > 0) {
          children = ContainerUtil.append(children, String.format("+%d more", remainingCount));
        }
        return new ValueDescriptor("[" + StringUtil.join(children, ", ") + "]", false);
      }
    }

    if (property.isNull()) {
      return new ValueDescriptor("null", false);
    }

    boolean isTrimmed = false;


    Pair<String, Integer> valueAndSize = property.getLoadedValue(encoding);
    String value = valueAndSize.first;

    // The pair's second item is the size that was actually loaded; when it is below the reported
    // value size the text is partial, and the flag later makes computePresentation and
    // processFullValue fetch the rest.
    if (valueAndSize.second < property.getValueSize()) { // show full value
      isTrimmed = true;
    }

    return new ValueDescriptor(value, isTrimmed);
  }

  /**
   * Strips the surrounding quotes, keeps at most 15 characters and adds an ellipsis when cut, then
   * puts the double quotes back; a 20-character string becomes its first 15 characters plus the
   * ellipsis.
   */
  private static @NotNull String compactString(String first) {
    return "\"" + StringUtil.first(StringUtil.unquoteString(first), 15, true) + "\"";
  }

  @Override
  public void computePresentation(@NotNull XValueNode node, @NotNull XValuePlace place) {
    StringBuilder type = new StringBuilder();
    Icon icon;
    if (myProperty.isObject()) {
      icon = AllIcons.Debugger.Value;
      type.append(myProperty.getClassName(PhpDebugUtil.getDebugOutputEncoding(getSession().getProject())));
    }
    else if (myProperty.isArray()) {
      icon = AllIcons.Debugger.Db_array;
      // Mixed-type or empty arrays fall back to the plain array type, so three ints show as int[3]
      // and a mixed array of three shows as array[3].
      String concreteArrayType = ObjectUtils.notNull(getConcreteArrayType(myProperty), "\\array");
      type.append(String.format("%s[%d]", PhpLangUtil.toPresentableFQN(concreteArrayType), myProperty.getChildCount()));
    }
    else if (myProperty.isResource()) {
      icon = AllIcons.Debugger.Db_primitive;
      type.append(PhpBundle.message("debug.type.resource"));
    }
    else if (myProperty.isNumber()) {
      icon = AllIcons.Debugger.Db_primitive;
      if (myProperty.isFloat()) {
        type.append(PhpBundle.message("debug.type.float"));
      }
      else {
        type.append(PhpBundle.message("debug.type.int"));
      }
    }
    else {
      icon = AllIcons.Debugger.Db_primitive;
    }
    // A return value keeps its type label but always gets the return-value icon, whatever its
    // kind.
    if (myProperty.isReturnValue()) {
      icon = AllIcons.Debugger.WatchLastReturnValue;
    }

    ValueDescriptor value = getValue();

    String typePresentation = !type.isEmpty() ? type.toString() : null;
    boolean isTrimmed = value.isTrimmed();
    String valuePresentation = value.value();

    // Text over 1000 characters that is already complete is handed to an immediate evaluator, so
    // viewing it needs no further request.
    if (valuePresentation.length() > 1000 && !isTrimmed) {
      node.setFullValueEvaluator(new ImmediateFullValueEvaluator(valuePresentation));
    }
    else if (!isTrimmed && PhpProjectDebugConfiguration.getInstance(getSession().getProject()).getState().isEnableNavigateToElementRenderer()) {
      String possibleElementRef = getPossibleClosureElementRef(typePresentation);
      if (possibleElementRef != null) {
        setNavigateToSourceRenderer(node, possibleElementRef);
      }
    }

    // The synchronous presentation is set first; a later __toString result replaces only the value
    // text.
    updatePresentation(valuePresentation, typePresentation, node, icon);

    // The __toString view needs a known PHP version of at least 7.0 from the connection; with no
    // connection or an unparsable version it is skipped.
    if (!myProperty.isReturnValue()
        && myProperty.isObject()
        && PhpProjectDebugConfiguration.getInstance(getSession().getProject()).getState().isEnableToStringObjectView()) {
      XdebugConnection connection = myDebugProcess.getConnection();
      String version = connection != null ? connection.getPhpVersion() : null;
      PhpLanguageLevel level = version != null ? PhpLanguageLevel.parse(version) : null;

      if (level != null && level.isAtLeast(PhpLanguageLevel.PHP700)) {
        setToStringPresentation(node, icon, typePresentation);
      }
    }

    // Trimmed values get an evaluator that loads the complete value from the engine only when the
    // user asks for it.
    if (isTrimmed) {
      node.setFullValueEvaluator(new XFullValueEvaluator() {
        @Override
        public void startEvaluation(final @NotNull XFullValueEvaluationCallback callback) {
          evaluateFullValue(callback);
        }
      });
    }
  }

  /**
   * For Closure objects the reference is taken from a child named "function" or "{closure}" when
   * one exists; otherwise the property itself is examined.
   */
  private @Nullable String getPossibleClosureElementRef(String typePresentation) {
    if (PhpLangUtil.toPresentableFQN("\\Closure").equals(typePresentation)) {
      DbgpProperty closurePropertyChild = ContainerUtil.find(myProperty.getLoadedChildren(), child -> {
        String shortName = child.getShortName(PhpDebugUtil.getDebugOutputEncoding(getSession().getProject()));
        return "function".equals(shortName) ||
               "{closure}".equals(shortName);
      });
      if (closurePropertyChild != null) {
        return getPossibleElementRef(closurePropertyChild);
      }
    }
    return getPossibleElementRef(myProperty);
  }

  /**
   * A two-element array of strings becomes the static callable form, so ['Foo', 'bar'] gives
   * "Foo::bar"; a one-element array yields its string. Any other case falls back to the property
   * itself, which yields something only if it is a complete string.
   */
  private String getPossibleElementRef(DbgpProperty property) {
    List<DbgpProperty> children = property.getLoadedChildren();
    if (property.isArray()) {
      if (children.size() == 2) {
        String className = loadString(children.get(0));
        String methodName = loadString(children.get(1));
        if (className != null && methodName != null) {
          return className + STATIC_SEPARATOR + methodName;
        }
      }
      else if (children.size() == 1) {
        return loadString(children.get(0));
      }
    }

    return loadString(property);
  }

  /**
   * Returns null for non-strings and for trimmed strings, since partial text cannot reliably
   * resolve to an element.
   */
  private @Nullable String loadString(DbgpProperty property) {
    ValueDescriptor valueDescriptor = property.isString() ?
                                      getValue(myDebugProcess.getSession().getProject(), property) : null;
    return valueDescriptor != null && !valueDescriptor.isTrimmed() ?
           valueDescriptor.value() : null;
  }

  /**
   * In unit test mode the index lookup runs synchronously. Otherwise it runs as a non-blocking
   * read action in smart mode, is dropped once the node is obsolete, and applies its result on the
   * UI thread; the link is added, and its display logged, only when at least one element resolved.
   */
  private void setNavigateToSourceRenderer(@NotNull XValueNode node, String possibleElementRef) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      Collection<? extends PhpNamedElement> elements = getElements(getSession().getProject(), possibleElementRef);
      if (!elements.isEmpty()) {
        node.setFullValueEvaluator(new PhpNavigateToNamedElementEvaluator(possibleElementRef));
      }
      return;
    }

    ReadAction.nonBlocking(() -> getElements(getSession().getProject(), possibleElementRef))
      .expireWhen(node::isObsolete)
      .inSmartMode(getSession().getProject())
      .finishOnUiThread(ModalityState.defaultModalityState(), classes -> {
        if (!classes.isEmpty()) {
          PhpDebugSessionLogger.NAVIGATE_LINK_SHOWN.log(getSession().getProject());
          node.setFullValueEvaluator(new PhpNavigateToNamedElementEvaluator(possibleElementRef));
        }
      })
      .submit(NonUrgentExecutor.getInstance());

  }

  /**
   * Full-value evaluator that acts as a Navigate link: it re-resolves the reference at click time,
   * navigates, and completes the callback with an empty string.
   */
  public class PhpNavigateToNamedElementEvaluator extends XFullValueEvaluator {

    @NotNull
    @NlsSafe
    private final String myElementRef;

    private PhpNavigateToNamedElementEvaluator(@NotNull @NlsSafe String elementRef) {
      super(PhpBundle.message("navigate"));
      myElementRef = elementRef;
    }

    @Override
    public void startEvaluation(@NotNull XFullValueEvaluationCallback callback) {
      PhpDebugSessionLogger.NAVIGATE_LINK_CLICKED.log(getSession().getProject());
      navigate(getElements(getSession().getProject(), myElementRef).stream().toList());
      callback.evaluated("");
    }

    @Override
    public boolean isShowValuePopup() {
      // False so clicking the link only navigates and opens no value popup.
      return false;
    }

    @TestOnly
    public @NotNull String getElementRef() {
      return myElementRef;
    }
  }

  /**
   * One target is opened directly with focus; several targets open a non-resizable chooser popup
   * centered on the focus; an empty list does nothing.
   */
  private static void navigate(List<? extends PhpNamedElement> classes) {
    if (classes.size() == 1) {
      ContainerUtil.getFirstItem(classes).navigate(true);
    }
    else if (!classes.isEmpty()) {
      PsiTargetNavigator<? extends PhpNamedElement> navigator = new PsiTargetNavigator<>(classes)
        .presentationProvider(element -> (new DefaultPsiElementCellRenderer()).computePresentation(element))
        .builderConsumer(builder -> builder.setMovable(false).setRequestFocus(true).setResizable(false));
      JBPopup popup = navigator.createPopup(ContainerUtil.getFirstItem(classes).getProject(),
                                            null);
      popup.showInFocusCenter();
    }
  }

  /**
   * Text that parses as a static callback resolves to the named method in every indexed class with
   * that FQN, dropping classes without it and collecting the methods into a set. Any other text
   * resolves to the union of classes and functions whose FQN matches the text.
   */
  public static @NotNull @Unmodifiable Collection<? extends PhpNamedElement> getElements(@NotNull Project project,
                                                                                         @NotNull String valuePresentation) {
    PhpCallbackFunctionUtil.PhpStaticCallback callback =
      PhpCallbackFunctionUtil.createStaticCallback(valuePresentation);
    if (callback != null) {
      return PhpIndex.getInstance(project).getAnyByFQN(callback.myClassName)
        .stream()
        .map(c -> c.findMethodByName(callback.myMethodName))
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());
    }
    else {
      PhpIndex index = PhpIndex.getInstance(project);
      Collection<? extends PhpNamedElement> classes = index.getAnyByFQN(PhpLangUtil.toFQN(valuePresentation));
      Collection<? extends PhpNamedElement> functions = index.getFunctionsByFQN(PhpLangUtil.toFQN(valuePresentation));
      return ContainerUtil.union(classes, functions);
    }
  }

  public static @Nullable String getConcreteArrayType(DbgpProperty property) {
    // map2Set keeps distinct child types and getOnlyItem yields null unless exactly one remains,
    // so empty arrays and mixed arrays both give null.
    String concreteArrayType = ContainerUtil.getOnlyItem(ContainerUtil.map2Set(property.getLoadedChildren(), DbgpProperty::getType));
    return concreteArrayType != null ? PhpLangUtil.toFQN(concreteArrayType) : null;
  }

  private void updatePresentation(String valuePresentation, String typePresentation, @NotNull XValueNode node, Icon icon) {
    // The child flag from the property decides whether the node can be expanded.
    node.setPresentation(icon, createPresentation(valuePresentation, typePresentation, myProperty), myProperty.hasChildren());
  }

  /**
   * The __toString result is wrapped in double quotes and replaces the value text; errorOccurred
   * is empty, so on failure the first presentation stays.
   */
  private void setToStringPresentation(@NotNull XValueNode node, Icon icon, String typePresentation) {
    PhpDebugProcess.StringEvaluateCallback callback = new PhpDebugProcess.StringEvaluateCallback() {
      @Override
      public void evaluated(final @NotNull String result) {
        updatePresentation("\"" + result + "\"", typePresentation, node, icon);
      }

      @Override
      public void errorOccurred() {
      }

      @Override
      public void evaluate(PhpDebugConnection connection, String expression, String encoding) {
        // The value is passed as $tmp into an immediately called closure that installs an error
        // handler returning true and suppresses errors with @; finally restores the previous
        // handler even if the conversion throws. Other connection types use the default
        // evaluation.
        if (connection instanceof XdebugConnection) {
          String e = String.format("(function ($tmp) {\n" +
                                   "    try {\n" +
                                   "        set_error_handler(function () {\n" +
                                   "            return true;\n" +
                                   "        });\n" +
                                   "        return @%s;\n" +
                                   "    } finally {\n" +
                                   "        restore_error_handler();\n" +
                                   "    }\n" +
                                   "})(%s)", XdebugConnection.getToStringExpression("$tmp"), expression);
          ((XdebugConnection)connection).doEvaluate(e, encoding, this);
        }
        else {
          PhpDebugProcess.StringEvaluateCallback.super.evaluate(connection, expression, encoding);
        }
      }
    };
    // typePresentation here is the object's class name, turned into an FQN for the side-effect
    // check.
    evaluateToStringIfNoSideEffects(node, callback, PhpLangUtil.toFQN(typePresentation));
  }

  private void evaluateToStringIfNoSideEffects(@NotNull XValueNode node,
                                               PhpDebugProcess.StringEvaluateCallback callback,
                                               String fqn) {
    // Resources are never converted to strings.
    if ("\\resource".equals(fqn)) return;

    Project project = getSession().getProject();
    // Primitive types are evaluated right away; class types first go through a background
    // side-effect check, and evaluation happens only if that check passes.
    if (PhpType.isPrimitiveType(fqn)) {
      evaluateToString(project, callback);
    }
    else {
      ReadAction.nonBlocking(() -> toStringCanContainsSideEffect(fqn))
        .expireWhen(node::isObsolete)
        .inSmartMode(project)
        .finishOnUiThread(ModalityState.defaultModalityState(), toStringCanContainsSideEffect -> {
          if (!toStringCanContainsSideEffect) {
            evaluateToString(project, callback);
          }
        })
        .submit(NonUrgentExecutor.getInstance());
    }
  }

  private void evaluateToString(@NotNull Project project, PhpDebugProcess.StringEvaluateCallback callback) {
    myDebugProcess.evalString(myProperty.getFullName(PhpDebugUtil.getDebugOutputEncoding(project), true), callback);
  }

  /**
   * Returns true when no indexed class with this FQN has a __toString method, or when any found
   * __toString is not pure according to the side-effect detector; so an unindexed class is never
   * evaluated.
   */
  private boolean toStringCanContainsSideEffect(@NotNull String fqn) {
    List<Method> methods = PhpIndex.getInstance(getSession().getProject())
      .getAnyByFQN(fqn)
      .stream()
      .map(e -> e.findMethodByName("__toString"))
      .filter(Objects::nonNull)
      .toList();

    return methods.isEmpty() ||
           ContainerUtil.exists(methods, method -> !PhpSideEffectDetector.isPure(method, true, false, new HashSet<>()));
  }

  /**
   * Requests the whole value from the engine using the property's reported size; with no
   * connection the callback fails at once with the generic debug error.
   */
  private void evaluateFullValue(@NotNull XFullValueEvaluator.XFullValueEvaluationCallback callback) {
    XdebugConnection connection = myDebugProcess.getConnection();
    if (connection == null) {
      callback.errorOccurred(PhpBundle.message("debug.error"));
      return;
    }
    String fullName;
    // Values evaluated in context 1 with a cache key are addressed through the $IDE_EVAL_CACHE
    // entry rather than through their derived full name.
    if (myContextId == 1
        && myEvalCacheKey != null) {
      fullName = PhpEvaluator.getEvalCacheVariable("$IDE_EVAL_CACHE", myEvalCacheKey);
    }
    else {
      fullName = getFullName();
    }
    connection.send(new PropertyValueRequest(fullName, myStackDepth, myContextId, 0, myProperty.getValueSize()),
                    new DbgpResponseHandler<>() {
                      @Override
                      public void onSuccessResponse(final @NotNull PropertyValueResponse message) {
                        String encoding = PhpDebugUtil.getDebugOutputEncoding(myDebugProcess.getSession().getProject());
                        try {
                          // Decoding uses the project's debug output encoding; an unsupported
                          // encoding is reported through the callback rather than thrown.
                          String fullValue = message.getValue(encoding);
                          callback.evaluated(fullValue);
                        }
                        catch (UnsupportedEncodingException e) {
                          callback.errorOccurred(e.getMessage());
                        }
                      }

                      @Override
                      public void onErrorResponse(@NotNull final ErrorResponse errorResponse) {
                        callback.errorOccurred(errorResponse.getErrorMessage());
                      }
                    });
  }

  @Override
  public String getShortName() {
    return getName();
  }

  @Override
  public void processFullValue(@NotNull PhpEvaluationResultProcessor evaluationCallback) {
    // Complete values are passed on at once; trimmed values are first fetched in full, and any
    // fetch error is forwarded to the processor.
    ValueDescriptor value = getValue();
    boolean isTrimmed = value.isTrimmed();
    if (!isTrimmed) {
      evaluationCallback.success(value.value(), myProperty, this);
    }
    else {
      evaluateFullValue(new XFullValueEvaluator.XFullValueEvaluationCallback() {
        @Override
        public void evaluated(@NotNull String fullValue, @Nullable Font font) {
          evaluationCallback.success(fullValue, myProperty, XdebugValue.this);
        }

        @Override
        public void errorOccurred(@NotNull String errorMessage) {
          evaluationCallback.error(errorMessage);
        }
      });
    }
  }

  @Override
  public String getName() {
    String encoding = PhpDebugUtil.getDebugOutputEncoding(getSession().getProject());
    // The override wins; a missing name is logged with the full name and replaced by a localized
    // placeholder, so the result is never null.
    String name = myNameOverride != null ? myNameOverride : myProperty.getShortName(encoding);
    if (name == null) {
      LOG.warn("Null property name, fullName=" + myProperty.getFullName(encoding, false));
      name = PhpBundle.message("unnamed.variable");
    }
    return name;
  }

  @Override
  public void computeChildren(@NotNull XCompositeNode node) {
    if (myProperty.getChildCount() == 0) {
      node.addChildren(XValueChildrenList.EMPTY, true);
      return;
    }

    List<DbgpProperty> loadedChildren = myProperty.getLoadedChildren();
    appendChildren(node, loadedChildren, loadedChildren.isEmpty() ? 0 : 1, 0);
  }

  /**
   * Adds one batch of children per call and keeps requesting the next page until the reported
   * total reaches the child count. With 70 children arriving as 32, 32 and 6, reported goes 32,
   * 64, 70 and the node is marked finished on the last batch.
   */
  private void appendChildren(final XCompositeNode node,
                              List<DbgpProperty> properties,
                              final int page,
                              int reported) {
    int childCount = myProperty.getChildCount();
    if (properties.isEmpty()) {
      // An empty batch after the first page means the server has nothing more, so the node is
      // closed even if fewer children arrived than announced. An empty list on page 0 falls
      // through to request page 0.
      if (page > 0) {
        if (reported < childCount) {
          LOG.warn("Not all children reported: " + reported + " out of " + childCount);
        }
        node.addChildren(XValueChildrenList.EMPTY, true);
        return;
      }
    }
    else {
      XValueChildrenList children = new XValueChildrenList();
      for (DbgpProperty child : properties) {
        // Uninitialized children are not shown but are still counted in reported, since the count
        // grows by the whole batch size.
        if (child.isInitialized()) {
          String encoding = PhpDebugUtil.getDebugOutputEncoding(getSession().getProject());
          // Each child receives this property's class name, full name and array flag as its parent
          // context so it can rebuild its own expression.
          XdebugValue value = new XdebugValue(myDebugProcess, myStackDepth, myContextId, child, null, myProperty.getClassName(encoding),
                                              getFullName(), myProperty.isArray(), null, null);
          children.add(value.getName(), value);
        }
      }
      reported += properties.size();
      if (reported > childCount) {
        LOG.warn("Too much children reported: " + reported + " out of " + childCount);
      }
      // The batch is marked last only when the running total equals the child count exactly.
      node.addChildren(children, reported == childCount);
    }

    if (reported < childCount) {
      // Copy of reported for use inside the anonymous response handler.
      final int reported1 = reported;
      XdebugConnection connection = myDebugProcess.getConnection();
      if (connection == null) {
        node.addChildren(XValueChildrenList.EMPTY, true);
        return;
      }
      connection.send(
        new PropertyGetRequest(getFullName(), myStackDepth, myContextId, page),
        new DbgpResponseHandler<>() {
          @Override
          public void onSuccessResponse(final @NotNull PropertyGetResponse message) {
            DbgpProperty property = message.getProperty();
            // The returned property's children become the next batch, with the page number
            // advanced by one.
            appendChildren(node, property.getLoadedChildren(), page + 1, reported1);
          }

          @Override
          public void onErrorResponse(@NotNull final ErrorResponse errorResponse) {
            node.setErrorMessage(errorResponse.getErrorMessage());
          }
        }
      );
    }
  }

  public @NotNull String getFullName() {
    return getFullName(false);
  }

  /**
   * The override wins, then the property's own full name. If that is empty, the name is rebuilt
   * from the parent: under an array, integer keys stay bare and others are single-quoted ($a with
   * "3" gives $a[3], with "x" gives $a['x']). Otherwise the parent is joined with :: for static
   * fields or -> for the rest, and with no parent the short name stands alone.
   */
  public @NotNull String getFullName(boolean forEvaluation) {
    if (myFullNameOverride != null) {
      return myFullNameOverride;
    }
    String encoding = PhpDebugUtil.getDebugOutputEncoding(getSession().getProject());
    String fullName = myProperty.getFullName(encoding, forEvaluation);

    if (StringUtil.isEmpty(fullName)) {
      String shortName = myProperty.getShortName(encoding);
      if (myParentIsArray) {
        LOG.assertTrue(myParentFullName != null);
        String arrayKey = XdebugUtil.isInteger(shortName) ? shortName : StringUtil.SINGLE_QUOTER.apply(shortName);
        fullName = myParentFullName + "[" + arrayKey + "]";
      }
      else {
        String separator = myProperty.isStaticField() ? STATIC_SEPARATOR : ARROW;
        fullName = (StringUtil.isNotEmpty(myParentFullName) ? myParentFullName + separator : "") + shortName;
      }
    }

    return fullName;
  }

  @Override
  public @NotNull String getEvaluationExpression() {
    // Evaluation uses the variant that asks the property for its evaluation form of the full name.
    return getFullName(true);
  }

  @Override
  public XValueModifier getModifier() {
    // Arrays and objects cannot be edited, so they get no modifier.
    if (myProperty.isArray() || myProperty.isObject()) return null;

    // The full name is fixed when the modifier is created and reused for the set request.
    String fullName = getFullName();
    return new XValueModifier() {
      @Override
      public void setValue(@NotNull XExpression expression, @NotNull final XModificationCallback callback) {
        String encoding = PhpDebugUtil.getDebugOutputEncoding(myDebugProcess.getSession().getProject());

        XdebugConnection connection = myDebugProcess.getConnection();
        if (connection == null) {
          callback.errorOccurred(PhpBundle.message("debug.error"));
          return;
        }
        // PropertySetRequest takes the context id before the stack depth, the reverse of the other
        // request constructors here.
        PropertySetRequest propertySetRequest = new PropertySetRequest(fullName, myContextId, myStackDepth, expression.getExpression(), encoding);
        connection.send(propertySetRequest, new DbgpResponseHandler<>() {
          @Override
          public void onSuccessResponse(final @NotNull SetResponse message) {
            // A response without the success flag is reported as the generic cannot-modify
            // message.
            if (message.isSuccess()) {
              callback.valueModified();
            }
            else {
              callback.errorOccurred(PhpBundle.message("debug.error.cannot.modify.value"));
            }
          }

          @Override
          public void onErrorResponse(@NotNull final ErrorResponse errorResponse) {
            callback.errorOccurred(errorResponse.getErrorMessage());
          }
        });
      }

      @Override
      public String getInitialValueEditorText() {
        String value = getValue().value();
        if (myProperty.isString()) {
          // String values are escaped and double-quoted so the editor starts with a PHP string
          // literal; other scalars are shown as loaded.
          return StringUtil.wrapWithDoubleQuote(StringUtil.escapeStringCharacters(value));
        }
        return value;
      }
    };
  }

  @Nullable
  public String getAddress() {
    return myProperty.getAddress();
  }

  @Override
  protected XDebugSession getSession() {
    return myDebugProcess.getSession();
  }

  @Override
  protected @Nullable PsiElement findTargetElement(@NotNull Project project, @NotNull XSourcePosition position, @NotNull Editor editor) {
    // Top-level variables and array elements resolve as variables by full name unless the property
    // is a constant. Direct children of $this (matched case-insensitively) resolve as fields by
    // name, and all other cases give null.
    boolean isVariable = StringUtil.isEmpty(myParentFullName) || myParentIsArray;
    if (isVariable) {
      if (!myProperty.isConstant()) {
        return findTargetVariable(project, position, editor, getFullName());
      }
    }
    else if (StringUtil.equalsIgnoreCase(myParentFullName, "$this")) {
      return findTargetField(project, position, editor, getName());
    }
    return null;
  }

  @Override
  public boolean isArray() {
    return myProperty.isArray();
  }

  @Override
  public boolean isObject() {
    return myProperty.isObject();
  }

  @Override
  public int getChildrenCount() {
    return myProperty.getChildCount();
  }

  @Override
  public List<String> getChildren(int count) {
    String encoding = PhpDebugUtil.getDebugOutputEncoding(getSession().getProject());
    if (!myProperty.isArray() && !myProperty.isObject()) {
      return new SmartList<>(getPresentableValue(myDebugProcess.getSession().getProject(), myProperty));
    }
    List<DbgpProperty> children = myProperty.getLoadedChildren();
    List<String> values = new ArrayList<>();
    for (int i = 0; i < children.size() && i < count; i++) {
      DbgpProperty child = children.get(i);
      String name = child.getShortName(encoding);
      StringBuilder presentableValue = new StringBuilder();
      if (StringUtil.isNotEmpty(name) && !name.equals(String.valueOf(i))) {
        presentableValue.append(name);
        presentableValue.append(" => ");
      }
      String value = getPresentableValue(myDebugProcess.getSession().getProject(), child);
      presentableValue.append(wrapPresentableValue(child, value));
      values.add(presentableValue.toString());
    }
    return values;
  }

  @Override
  public @Nullable Map<String, String> getLoadedChildren() {
    // Scalars give null; for containers, children are keyed by short name, so a repeated name
    // keeps only the last value.
    if (!myProperty.isArray() && !myProperty.isObject()) {
      return null;
    }
    Map<String, String> values = new HashMap<>();
    List<DbgpProperty> children = myProperty.getLoadedChildren();
    String encoding = PhpDebugUtil.getDebugOutputEncoding(getSession().getProject());
    for (DbgpProperty child : children) {
      values.put(child.getShortName(encoding), getPresentableValue(myDebugProcess.getSession().getProject(), child));
    }
    return values;
  }

  @Override
  public @NotNull String getPresentableValue() {
    return getPresentableValue(myDebugProcess.getSession().getProject(), myProperty);
  }

  public static @NotNull String getPresentableValue(@NotNull Project project, @NotNull DbgpProperty property) {
    // Objects are presented by class name; every other kind uses the text from getValue.
    if (property.isObject()) {
      return property.getClassName(PhpDebugUtil.getDebugOutputEncoding(project));
    }
    else {
      return getValue(project, property).value();
    }
  }

  @Override
  public @NotNull String getPresentableName() {
    // Drops a leading dollar sign, so $count is presented as count.
    return StringUtil.trimStart(getShortName(), "$");
  }

  @Override
  protected @NotNull PhpType calculateType() {
    return calculateType(getSession().getProject(), myProperty);
  }

  /**
   * The object check runs first and class names become FQN types. The remaining kinds map one to
   * one onto PHP types, and an unrecognized kind gives the empty type.
   */
  public static @NotNull PhpType calculateType(@NotNull Project project, @NotNull DbgpProperty property) {
    if (property.isObject()) {
      String encoding = PhpDebugUtil.getDebugOutputEncoding(project);
      String className = property.getClassName(encoding);
      // anonymous class names are kept as they are, not converted to FQN
      if (ANONYMOUS_CLASS.equals(className)) {
        return new PhpType().add(className);
      }

      return new PhpType().add(PhpLangUtil.toFQN(className));
    }
    else if (property.isBoolean()) {
      return PhpType.BOOLEAN;
    }
    else if (property.isFloat()) {
      return PhpType.FLOAT;
    }
    else if (property.isInt()) {
      return PhpType.INT;
    }
    else if (property.isArray()) {
      return PhpType.ARRAY;
    }
    else if (property.isString()) {
      return PhpType.STRING;
    }
    else if (property.isNull()) {
      return PhpType.NULL;
    }
    else if (property.isResource()) {
      return PhpType.RESOURCE;
    }
    else {
      return PhpType.EMPTY;
    }
  }

  /**
   * The value text and whether it is shorter than the full value the engine reported.
   */
  public record ValueDescriptor(String value, boolean isTrimmed) {
  }
}
