/*
 * Works out which PHP expression the debugger should evaluate at a caret offset, and turns an
 * expression string into a request that stores its result in a PHP cache array under a random key.
 * getExpressionRangeAtOffset finds the expression around the caret and normalizes it with
 * getExpressionToEvaluate. When side effects are not allowed and canCauseSideEffects flags the
 * result, it falls back to the raw expression or to nothing. evaluate rewrites the text through
 * PhpSafeExpressionBuilder according to the project debug settings, while evaluateCodeFragment
 * passes raw text. Both reach _evaluateExpression, which builds the cache assign and fetch strings
 * and hands them to the subclass's evaluateExpression.
 */
package com.jetbrains.php.debug.common;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XValue;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpExit;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpEvaluator extends XDebuggerEvaluator {
  private static final Logger LOG = Logger.getInstance(PhpEvaluator.class);
  public static final String IDE_EVAL_ERR = "IDE_EVAL_ERR";
  /**
   * Matches any PHP expression except a class reference, so climbing from a caret on a class name
   * stops at the enclosing expression, such as a new expression, instead of the bare name.
   */
  public static final Condition<PsiElement> EXPRESSION_CONDITION = element -> (element instanceof PhpExpression) && !(element instanceof ClassReference);
  private final Project myProject;
  /**
   * Used by evaluate as the context for imported use statements when the caller passes no
   * position.
   */
  private final XSourcePosition myDefaultPosition;

  protected PhpEvaluator(@NotNull Project project, @Nullable XSourcePosition position) {
    myProject = project;
    myDefaultPosition = position;
  }

  public Project getProject() {
    return myProject;
  }

  /**
   * Returns the normalized expression's range when side effects are allowed or it has none.
   * Otherwise it returns the un-normalized caret expression if that differs and is side-effect
   * free, else null.
   */
  @Override
  public final TextRange getExpressionRangeAtOffset(final Project project, final Document document, final int offset, boolean sideEffectsAllowed) {
    PsiFile psi = PsiDocumentManager.getInstance(project).getPsiFile(document);
    if (psi != null) {
      PhpExpression expressionAtCaret = findExpressionAtCaret(psi, offset);
      if (expressionAtCaret != null) {
        PsiElement expressionToEvaluate = getExpressionToEvaluate(expressionAtCaret);
        if (sideEffectsAllowed || !canCauseSideEffects(expressionToEvaluate)) {
          return expressionToEvaluate.getTextRange();
        } else if (expressionAtCaret != expressionToEvaluate && !canCauseSideEffects(expressionAtCaret)) {
          return expressionAtCaret.getTextRange();
        }
      } else {
        // With no expression at the offset, a parameter declaration still yields the range of its
        // name node, so a parameter in a signature can be evaluated.
        Parameter parameter = PsiTreeUtil.findElementOfClassAtOffset(psi, offset, Parameter.class, false);
        if (parameter != null) {
          final ASTNode nameNode = parameter.getNameNode();
          return nameNode == null ? null : nameNode.getTextRange();
        }
      }
    }
    return null;
  }

  @Nullable
  private static PhpExpression findExpressionAtCaret(@NotNull PsiFile psiFile, final int offset) {
    // The strict flag is false, so the element at the offset itself may match before any ancestor
    // is tried.
    PhpExpression expressionAtCaret = PsiTreeUtil.findElementOfClassAtOffset(psiFile, offset, PhpExpression.class, false);
    if (expressionAtCaret != null) {
      // Moves up past class references, as EXPRESSION_CONDITION requires; the cast holds because
      // the condition only accepts PhpExpression.
      final PsiElement parentByCondition = PhpPsiUtil.getParentByCondition(expressionAtCaret, false, EXPRESSION_CONDITION);
      expressionAtCaret = (PhpExpression)parentByCondition;
    }
    return expressionAtCaret;
  }

  /**
   * Returns false here; subclasses override it to report that evaluateCodeFragment is usable.
   */
  public boolean isCodeFragmentEvaluationSupported() {
    return false;
  }

  /**
   * Skips the safe-expression rewrite and reads the cache through $GLOBALS. A PhpNavigatableValue
   * result has its full value passed to the processor, and any other XValue is reported as an
   * evaluation failure.
   */
  public void evaluateCodeFragment(@NotNull final String codeFragment, @NotNull final PhpEvaluationResultProcessor processor) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("evaluate: " + codeFragment);
    }
    _evaluateExpression(codeFragment, new XEvaluationCallback() {
      @Override
      public void evaluated(@NotNull XValue result) {
        if (result instanceof PhpNavigatableValue) {
          ((PhpNavigatableValue)result).processFullValue(processor);
        }
        else {
          errorOccurred(PhpBundle.message("debug.expression.evaluation.fail"));
        }
      }

      @Override
      public void errorOccurred(@NotNull final String errorMessage) {
        processor.error(errorMessage);
      }
    }, null, true);
  }

  @Override
  public final void evaluate(@NotNull String expression, @NotNull XEvaluationCallback callback, @Nullable XSourcePosition expressionPosition) {
    final PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(myProject).getState();
    // Relies on the project debug configuration always having a state object.
    assert state != null;

    PhpSafeExpressionBuilder expressionBuilder = new PhpSafeExpressionBuilder(myProject, expression);
    // Safe evaluation is turned on only when the caller gives an explicit position and the setting
    // is enabled; evaluations without a position never use it.
    expressionBuilder.setSafeEvaluation(expressionPosition != null && state.isSafeEvaluationMode());
    XSourcePosition position = expressionPosition != null ? expressionPosition : myDefaultPosition;
    // Use statements are imported from the explicit or default position only when that setting is
    // on; otherwise the builder gets a null context.
    expressionBuilder.setContext(state.isImportUseStatementsFromContext() ? position : null);
    String newExpression = expressionBuilder.build();

    if (LOG.isDebugEnabled()) {
      LOG.debug("evaluate: " + expression + "-> " + newExpression);
    }
    _evaluateExpression(newExpression, callback, expressionPosition, false);
  }

  private void _evaluateExpression(@NotNull final String expression, @NotNull final PhpEvaluator.XEvaluationCallback callback, @Nullable final XSourcePosition expressionPosition, boolean accessIdeCacheViaGlobals) {
    // A fresh UUID gives each evaluation its own slot in the cache array, so one result does not
    // overwrite another.
    final String cacheVarKey = UUID.randomUUID().toString();

    // With key k the assignment target is $GLOBALS['IDE_EVAL_CACHE']['k'], and the fetch string is
    // either that same text or $IDE_EVAL_CACHE['k'], depending on accessIdeCacheViaGlobals.
    final String evalCacheAssignExpression = getEvalCacheVariable("$GLOBALS['IDE_EVAL_CACHE']", cacheVarKey);
    final String evalCacheFetchExpression = accessIdeCacheViaGlobals ? evalCacheAssignExpression : getEvalCacheVariable("$IDE_EVAL_CACHE", cacheVarKey);
    evaluateExpression(evalCacheAssignExpression + "=" + expression, expression, evalCacheFetchExpression, cacheVarKey, callback, expressionPosition);
  }

  /**
   * Subclasses run cacheAssignExpression, which is the target string, then "=", then the
   * expression. They read the value back with cacheFetchExpression and report it through the
   * callback.
   */
  protected abstract void evaluateExpression(@NotNull String cacheAssignExpression,
                                             @NotNull String expression,
                                             @NotNull String cacheFetchExpression,
                                             @NotNull String cacheVariableKey,
                                             @NotNull XEvaluationCallback callback,
                                             @Nullable XSourcePosition expressionPosition);

  /**
   * Visits the whole tree and returns true if any of these appear: a new expression, method call,
   * field reference, function call, exit, assignment, compound assignment, multi-assignment, or
   * increment/decrement. Variables, literals and other operators alone leave it false. The Ref
   * holder is needed because the anonymous visitor cannot assign a local.
   */
  public static boolean canCauseSideEffects(@NotNull PsiElement expression) {
    final Ref<Boolean> canCauseSideEffectsRef = new Ref<>(false);

    expression.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpNewExpression(final NewExpression reference) {
        canCauseSideEffectsRef.set(true);
      }

      @Override
      public void visitPhpMethodReference(final MethodReference reference) {
        canCauseSideEffectsRef.set(true);
      }

      @Override
      public void visitPhpFieldReference(final FieldReference fieldReference) {
        canCauseSideEffectsRef.set(true);
      }

      @Override
      public void visitPhpFunctionCall(final FunctionReference reference) {
        canCauseSideEffectsRef.set(true);
      }

      @Override
      public void visitPhpExit(final PhpExit exitExpression) {
        canCauseSideEffectsRef.set(true);
      }

      @Override
      public void visitPhpAssignmentExpression(final AssignmentExpression assignmentExpression) {
        canCauseSideEffectsRef.set(true);
      }

      @Override
      public void visitPhpSelfAssignmentExpression(final SelfAssignmentExpression expression) {
        canCauseSideEffectsRef.set(true);
      }

      @Override
      public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
        canCauseSideEffectsRef.set(true);
      }

      @Override
      public void visitPhpUnaryExpression(final UnaryExpression expr) {
        // Only ++ and -- count; other unary operators such as negation do not flag side effects.
        if (PhpCodeInsightUtil.isIncrementOrDecrementExpression(expr)) {
          canCauseSideEffectsRef.set(true);
        }
      }
    });
    return canCauseSideEffectsRef.get();
  }

  /**
   * Example: the caret on 'k' in $a['k'] gives a plain literal, which climbs to the ArrayIndex and
   * then to its parent. The whole $a['k'] access is evaluated, not the key alone.
   */
  @NotNull
  private static PsiElement getExpressionToEvaluate(@NotNull PhpExpression expression) {
    if (expression instanceof StringLiteralExpression) {
      // A string literal that has a child PSI element is evaluated as itself; a plain literal
      // defers to its enclosing expression, or stays itself at top level.
      if (expression.getFirstPsiChild() != null) {
        return expression;
      }

      final PhpExpression parent = PhpPsiUtil.getParentOfClass(expression, PhpExpression.class);
      if (parent != null) {
        return getExpressionToEvaluate(parent);
      }
      return expression;
    } else if (expression instanceof ParenthesizedExpression) {
      // Drops the parentheses when the inner element is an expression; otherwise the parenthesized
      // expression itself is returned at the end.
      final PhpPsiElement unparanthesize = ((ParenthesizedExpression)expression).extract();
      if (unparanthesize instanceof PhpExpression) {
        return unparanthesize;
      }
    } else if (expression instanceof ArrayIndex) {
      // An index by itself is not a value to evaluate, so the enclosing expression is normalized
      // instead; with no such parent the index is returned.
      final PhpExpression parent = PhpPsiUtil.getParentOfClass(expression, PhpExpression.class);
      if (parent != null) {
        return getExpressionToEvaluate(parent);
      }
    }
    if (expression instanceof Variable) {
      // A Variable narrows to its VARIABLE token when it has one, and otherwise the whole Variable
      // element is kept.
      final PsiElement variable = PhpPsiUtil.getChildOfType(expression, PhpTokenTypes.VARIABLE);
      if (variable != null) {
        return variable;
      }
    }
    return expression;
  }

  @NotNull
  public static String getEvalCacheVariable(@NlsSafe String cacheVariableName, @NotNull String key) {
    // Example: ("$IDE_EVAL_CACHE", "k") gives $IDE_EVAL_CACHE['k']; the key is inserted between
    // single quotes exactly as given.
    return cacheVariableName + "['" + key + "']";
  }
}
