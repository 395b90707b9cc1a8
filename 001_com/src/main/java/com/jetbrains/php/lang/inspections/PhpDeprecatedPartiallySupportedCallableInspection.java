/*
 * Reports PHP callables that name their class through static, self or parent, either as a
 * "self::method" string or as a two-element array whose class part is such a string, and also
 * two-element arrays whose second element is a string that forms a static callback. Each string
 * literal and array creation expression is checked by the visitor: first arguments of is_callable
 * are skipped, the value must resolve to a method or sit in a callable position, and
 * isUsedAsCallable then confirms a real callable use, directly or through a variable traced by
 * control flow. getFixes supplies the optional quick fixes: a first-class callable conversion and
 * a class-constant rewrite built by the nested quick fix class.
 */
package com.jetbrains.php.lang.inspections;

import com.google.common.collect.FluentIterable;
import com.intellij.codeInsight.intention.LowPriorityAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpCallbackFunctionUtil;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpReferenceContributor;
import com.jetbrains.php.lang.inspections.codeStyle.PhpClosureCanBeConvertedToFirstClassCallableInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpReplaceCallableWithFirstClassCallableQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDeprecatedPartiallySupportedCallableInspection extends PhpInspection {

  /**
   * Class prefixes whose use in callables is reported; they are matched case-sensitively, since
   * both getDeprecatedClassName and the array check compare with exact String methods.
   */
  private static final Set<String> DEPRECATED_CLASS_NAMES = Set.of("static", "self", "parent");

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
        if (isPassedToIsCallableFunction(expression)) {
          return; // skip if passed to 'is_callable', as it may be a valid callable
        }
        String contents = expression.getContents();
        String deprecated = getDeprecatedClassName(contents);
        // All three checks must pass: the text starts with a deprecated prefix, the value resolves
        // to a method or sits in a callable position, and it is actually used as a callable.
        if (deprecated != null && isCallable(expression) && isUsedAsCallable(expression)) {
          // When the literal is an operand of a concatenation, the whole concatenation is
          // highlighted, and applyFix later rewrites only its left operand.
          PsiElement highlightExpression = expression.getParent() instanceof ConcatenationExpression ? expression.getParent() : expression;
          LocalQuickFix[] quickFixes = getFixes(expression).toArray(LocalQuickFix.EMPTY_ARRAY);
          holder.registerProblem(
            highlightExpression,
            PhpBundle.message("use.0.in.callables.is.deprecated", deprecated),
            ProblemHighlightType.LIKE_DEPRECATED,
            quickFixes
          );
        }
      }

      // Returns zero, one or two fixes, with the first-class callable fix ahead of the
      // class-constant rewrite; an empty list still lets the problem be registered, just without
      // fixes.
      private static List<LocalQuickFix> getFixes(@NotNull PhpExpression expression) {
        ArrayList<LocalQuickFix> result = new ArrayList<>();
        String functionName = PhpClosureCanBeConvertedToFirstClassCallableInspection.getFunctionName(expression);
        if (functionName != null) {
          result.add(new PhpReplaceCallableWithFirstClassCallableQuickFix(functionName));
        }

        String replacement = PhpReplaceDeprecatedCallablesQuickFix.createNewExpressionContent(expression);
        if (replacement != null) {
          result.add(new PhpReplaceDeprecatedCallablesQuickFix(replacement));
        }

        return result;
      }

      @Override
      public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
        if (isPassedToIsCallableFunction(expression)) {
          return; // skip if passed to 'is_callable', as it may be a valid callable
        }
        PhpCallbackReferenceBase.PhpClassMemberCallbackReference reference = PhpReferenceContributor.getCallbackRefFromArray(expression);
        if (reference != null) {
          // Yields the class part's contents only when it is a string literal; otherwise classRef
          // is null and the lookup below finds nothing, because no name in the set equals null.
          String classRef = ObjectUtils.doIfCast(reference.getClassRef(), StringLiteralExpression.class, StringLiteralExpression::getContents);
          String deprecated = ContainerUtil.find(DEPRECATED_CLASS_NAMES, d -> d.equals(classRef));
          // The problem is reported at most once per array; the return below keeps the generic
          // fallback check from reporting the same expression again.
          if (deprecated != null && hasMethodReferences(reference) && isUsedAsCallable(expression)) {
            LocalQuickFix[] quickFixes = getFixes(expression).toArray(LocalQuickFix.EMPTY_ARRAY);
            holder.registerProblem(
              expression,
              PhpBundle.message("use.0.in.callables.is.deprecated", deprecated),
              ProblemHighlightType.LIKE_DEPRECATED,
              quickFixes
            );

            return;
          }
        }

        // Fallback check: limit(3) reads just enough elements to tell an array of exactly two from
        // a longer one, taking the first PSI child of each element.
        List<PsiElement> elements = ContainerUtil.map(ArrayCreationExpressionImpl.children(expression).limit(3), element -> element.getFirstPsiChild());
        if (elements.size() != 2) {
          return;
        }

        StringLiteralExpression stringExpression = ObjectUtils.tryCast(elements.get(1), StringLiteralExpression.class);
        if (stringExpression == null) {
          return;
        }
        // The second element must be a string from which createStaticCallback builds a static
        // callback; any other string leaves the array unreported.
        PhpCallbackFunctionUtil.PhpStaticCallback staticCallback = PhpCallbackFunctionUtil.createStaticCallback(stringExpression);
        if (staticCallback == null) {
          return;
        }

        // This generic form gets no quick fixes, unlike the static/self/parent cases above.
        if (isUsedAsCallable(expression)) {
          holder.registerProblem(
            expression,
            PhpBundle.message("deprecated.form.of.callables"),
            ProblemHighlightType.LIKE_DEPRECATED
          );
        }
      }
    };
  }

  /**
   * Returns the matching prefix name, or null when none matches; for example "parent::foo" gives
   * "parent", while "Self::foo" and "self:foo" give null.
   */
  public static @Nullable String getDeprecatedClassName(String contents) {
    return ContainerUtil.find(DEPRECATED_CLASS_NAMES, d -> contents.startsWith(d + "::"));
  }

  /**
   * True when the value is called directly, passed to a callable parameter, returned as a
   * callable, or assigned to a variable whose later uses reach one of those without being
   * overwritten or exposed by reference.
   */
  private static boolean isUsedAsCallable(PhpExpression expression) {
    // The search stops at the enclosing statement; if the nearest function reference's callee,
    // after stripping parentheses, is this expression, the value itself is invoked, as in
    // ('self::foo')().
    PhpPsiElement functionRef = PsiTreeUtil.getParentOfType(expression, FunctionReference.class, true, Statement.class);
    if (functionRef != null && PhpPsiUtil.unparenthesize(functionRef.getFirstChild()) == expression) {
      return true;
    }
    else if (!isPassedAsCallable(expression) && !PhpReferenceContributor.isReturnedAsCallable(expression)) {
      // Only a plain assignment with this expression as its right-hand side is followed; any other
      // context counts as not used as a callable.
      AssignmentExpression assignmentExpression = ObjectUtils.tryCast(expression.getParent(), AssignmentExpression.class);
      if (assignmentExpression != null && assignmentExpression.getValue() == expression) {
        // Without a control-flow write instruction for the assigned variable there is nothing to
        // trace, so the answer is false.
        PhpAccessVariableInstruction varInstruction =
          PhpControlFlowUtil.getAccessInstruction(assignmentExpression.getVariable(), PhpAccessVariableInstruction.class);
        if (varInstruction == null) {
          return false;
        }

        // result records a confirmed callable use; ambiguous records a use that makes the value's
        // later identity uncertain.
        Ref<Boolean> result = new Ref<>(false);
        Ref<Boolean> ambiguous = new Ref<>(false);
        PhpControlFlowUtil.processSuccessors(
          varInstruction,
          false,
          new PhpInstructionProcessor() {
            @Override
            public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
              // Instructions on other variables are passed over by returning true.
              if (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), varInstruction.getVariableName())) {
                PhpAccessInstruction.Access access = instruction.getAccess();
                // A later write or write-by-reference means subsequent reads may not see the
                // assigned callable, so the walk is halted as ambiguous.
                if (access.isWrite() || access.isWriteRef()) {
                  ambiguous.set(true);
                  haltTraversal();
                  return false;
                }
                else {
                  PhpPsiElement anchor = instruction.getAnchor();
                  // A read that is returned as a callable confirms the use; returning false ends
                  // processing at this instruction.
                  if (PhpReferenceContributor.isReturnedAsCallable(anchor)) {
                    result.set(true);
                    return false;
                  }
                  PhpExpression parameter = ObjectUtils.tryCast(
                    PhpReferenceContributor.findImmediateParentParameter(anchor),
                    PhpExpression.class
                  );
                  // A read that is not an immediate call argument does not decide anything, so the
                  // walk continues.
                  if (parameter == null) {
                    return true;
                  }
                  else if (isPassedToIsCallableFunction(parameter)) {
                    return true;
                  }
                  else if (isPassedAsCallable(parameter)) {
                    result.set(true);
                    return false;
                  }
                  else if (access.isReadRef()) {
                    ambiguous.set(true);
                    haltTraversal();
                    return false;
                  }
                  else {
                    // Remaining plain reads fall back to the base processor's handling.
                    return super.processAccessVariableInstruction(instruction);
                  }
                }
              }
              else {
                return true;
              }
            }

            @Override
            public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
              // A call whose callee is the variable itself, as in $cb(), confirms the use.
              FunctionReference functionReference = instruction.getFunctionReference();
              Variable variable = ObjectUtils.tryCast(functionReference.getFirstPsiChild(), Variable.class);
              if (variable != null && PhpLangUtil.equalsVariableNames(variable.getName(), varInstruction.getVariableName())) {
                result.set(true);
                return false;
              }
              else {
                return true;
              }
            }

            @Override
            public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
              if (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), varInstruction.getVariableName())) {
                PhpAccessInstruction.Access access = instruction.getAccess();
                // Any write or reference access to an element of the variable makes its contents
                // uncertain, so this counts as ambiguous too.
                if (access.isWrite() || access.isWriteRef() || access.isReadRef()) {
                  ambiguous.set(true);
                  haltTraversal();
                  return false;
                }
                else {
                  return super.processArrayAccessInstruction(instruction);
                }
              }
              else {
                return true;
              }
            }
          }
        );

        // Ambiguity wins over a confirmed use: if $cb is passed to a callable parameter on one
        // path but reassigned on another, the result is false.
        return !ambiguous.get() && result.get();
      }
      else {
        return false;
      }
    }
    else {
      return true;
    }
  }

  /**
   * findParameterIndex gives the argument position, negative when the expression is not an
   * argument; the nearest parameter-list owner within the statement then decides whether that
   * position expects a callable.
   */
  private static boolean isPassedAsCallable(PhpExpression variable) {
    int index = PhpReferenceContributor.findParameterIndex(variable);
    if (index < 0) {
      return false;
    }

    ParameterListOwner parametersOwner = PsiTreeUtil.getParentOfType(variable, ParameterListOwner.class, true, Statement.class);
    return parametersOwner != null && PhpCallbackFunctionUtil.isCallableParameter(parametersOwner, index);
  }

  /**
   * Only the first argument of a call whose name matches is_callable counts; a later argument or a
   * call to any other function returns false.
   */
  private static boolean isPassedToIsCallableFunction(PhpExpression expression) {
    ParameterList parameterList = ObjectUtils.tryCast(expression.getParent(), ParameterList.class);
    if (parameterList == null) {
      return false;
    }
    else if (parameterList.getParameter(0) != expression) {
      return false;
    }

    FunctionReference functionReference = ObjectUtils.tryCast(parameterList.getParent(), FunctionReference.class);
    if (functionReference == null) {
      return false;
    }

    return PhpLangUtil.equalsFunctionNames("is_callable", functionReference.getName());
  }

  /**
   * Besides callable positions, a value counts if any of its callback references resolves to at
   * least one method.
   */
  private static boolean isCallable(PhpExpression expression) {
    return isPassedAsCallable(expression)
           || PhpReferenceContributor.isReturnedAsCallable(expression)
           || StreamEx.of(expression.getReferences())
             .select(PhpCallbackReferenceBase.class)
             .anyMatch(r -> hasMethodReferences(r));
  }

  /**
   * multiResolve(false) returns every resolve candidate; one method among them is enough, even if
   * other candidates are not methods.
   */
  private static boolean hasMethodReferences(PsiPolyVariantReference reference) {
    return ContainerUtil.exists(reference.multiResolve(false), r -> r.getElement() instanceof Method);
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // The inspection applies only when the project language level is PHP 8.2 or newer.
    return PhpLanguageLevel.PHP820;
  }

  /**
   * Rewrites a reported string or array into a form that spells the class with ::class; offered as
   * a low-priority action.
   */
  private static class PhpReplaceDeprecatedCallablesQuickFix extends PsiUpdateModCommandQuickFix implements LowPriorityAction {

    /**
     * Used only for the displayed name; applyFix recomputes the replacement from the element it is
     * applied to.
     */
    private final String myContent;

    private PhpReplaceDeprecatedCallablesQuickFix(String content) {
      myContent = content;
    }

    @Override
    public @NotNull String getName() {
      return PhpBundle.message("replace.with.0", "'" + myContent + "'");
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("replace.deprecated.from.of.callable");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // For a highlighted concatenation the deprecated prefix lives in the left operand, so only
      // that operand is replaced.
      PsiElement expression = element instanceof ConcatenationExpression concat ? concat.getLeftOperand() : element;
      String content = createNewExpressionContent(expression);
      if (content != null) {
        PhpExpression newExpression = PhpPsiElementFactory.createFirstFromText(project, PhpExpression.class, content);
        // If the generated text does not parse into an expression, the element is left unchanged.
        if (newExpression == null) {
          return;
        }
        expression.replace(newExpression);
      }
    }

    private static @Nullable String createNewExpressionContent(PsiElement expression) {
      if (expression instanceof StringLiteralExpression literal) {
        return createNewStringLiteralContent(literal);
      }
      else if (expression instanceof ArrayCreationExpression array) {
        return createNewArrayCreationContent(array);
      }
      else {
        return null;
      }
    }

    private static @Nullable String createNewArrayCreationContent(ArrayCreationExpression expression) {
      // Works on a copy so the original array stays untouched while the replacement text is built.
      ArrayCreationExpression copy = (ArrayCreationExpression)expression.copy();
      FluentIterable<PhpPsiElement> children = ArrayCreationExpressionImpl.children(copy);
      // Only arrays of exactly two elements are rewritten; any other size yields no fix.
      if (children.size() != 2) {
        return null;
      }

      StringLiteralExpression stringLiteral = ObjectUtils.tryCast(children.get(0).getFirstPsiChild(), StringLiteralExpression.class);
      if (stringLiteral == null) {
        return null;
      }

      // The first element must be exactly "static", "self" or "parent"; anything else yields no
      // rewrite.
      String deprecated = ContainerUtil.find(DEPRECATED_CLASS_NAMES, d -> d.equals(stringLiteral.getContents()));
      if (deprecated == null) {
        return null;
      }


      String classRefText = deprecated + "::class";
      ClassConstantReference newClassRef =
        PhpPsiElementFactory.createFirstFromText(expression.getProject(), ClassConstantReference.class, classRefText);
      if (newClassRef == null) {
        return null;
      }
      // For example ['self', 'foo'] becomes [self::class, 'foo'], whose text is returned as the
      // replacement.
      stringLiteral.replace(newClassRef);

      return copy.getText();
    }

    /**
     * Expects contents starting with a deprecated prefix, as the visitor checks before offering
     * this fix; keeps the original quote style, so 'self::foo' becomes self::class . '::foo'.
     */
    private static @Nullable String createNewStringLiteralContent(StringLiteralExpression expression) {
      String contents = expression.getContents();

      String deprecated = getDeprecatedClassName(contents);
      String quote = expression.isSingleQuote() ? "'" : "\"";
      String classRefText = deprecated + "::class";
      String leftover = StringUtil.trimStart(contents, deprecated + "::");

      return classRefText + " . " + quote + "::" + leftover + quote;
    }
  }
}
