/*
 * Reports return values whose inferred type is not accepted by the function's declared type joined
 * with its PHPDoc return type. The visitor checks explicit return statements, plus the single
 * expression of arrow functions and short get property hooks. Each returned expression is first
 * split into the branches of ternaries and ?? by collectArgumentsContributingToReturnType, so
 * every possible result is checked alone. canAccept decides compatibility, with
 * PhpStrictTypeCheckingInspection rules when STRICT_TYPE_CHECKING is on, and getQuickFixes picks
 * the fixes attached to each problem.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.PhpInconsistentReturnPointsInspection;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeFieldTypeToMatchGetHookReturnType;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeReturnTypeQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpExtendReturnTypeQuickFix;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Deque;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.codeInspection.options.OptPane.checkbox;
import static com.intellij.codeInspection.options.OptPane.pane;

public final class PhpIncompatibleReturnTypeInspection extends PhpInspection {
  /**
   * Returns false whenever the project's language level lacks void return types, so void handling
   * below only applies where PHP supports it.
   */
  public static boolean isVoidDeclaredType(@NotNull Function function) {
    if (!PhpLanguageFeature.RETURN_VOID.isSupported(function.getProject())) {
      return false;
    }

    // Property hooks are tested on their declared type directly, before the cast to a return type
    // element below.
    if (function instanceof PhpPropertyHook hook && PhpType.VOID.equals(hook.getDeclaredType())) {
      return true;
    }

    // A function with no written return type element is never treated as void, whatever
    // getDeclaredType reports.
    PhpReturnType returnTypeElement = (PhpReturnType)function.getTypeDeclaration();
    if (returnTypeElement == null) {
      return false;
    }
    return PhpType.VOID.equals(function.getDeclaredType());
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpReturn(PhpReturn returnStatement) {
        // The search stops at a class or namespace boundary, so a return at file or namespace top
        // level finds no function and is ignored.
        Condition<PsiElement> stopAt = Conditions.or(PhpClass.INSTANCEOF, PhpNamespace.INSTANCEOF);
        Function function = (Function)PhpPsiUtil.getParentByCondition(returnStatement, Function.INSTANCEOF, stopAt);
        if (function == null) {
          return;
        }
        // Value returns in void functions are skipped; bare returns are still checked.
        if (isVoidDeclaredType(function) && returnStatement.getArgument() != null) {
          return;
        }
        // A bare return passes a null argument, which the check turns into VOID, so "return;" in a
        // function declared int is reported.
        checkReturnTypeCompatibility(function, returnStatement.getArgument(), returnStatement);
      }

      @Override
      public void visitPhpFunction(Function function) {
        // Only arrow functions have no return statement to visit; other closures are reached
        // through visitPhpReturn.
        if (function.isClosure() && FunctionImpl.isShortArrowFunction(function)) {
          visitShortFunction(function);
        }
      }

      @Override
      public void visitPhpMethod(Method method) {
        // A short get hook is written as "get => expr", so its expression is checked as the
        // returned value, like an arrow function body.
        if (method instanceof PhpPropertyHook hook && (hook.isShort() && hook.getHookType() == PhpPropertyHook.PhpPropertyHookType.GET)) {
          visitShortFunction(hook);
        }
      }

      private void visitShortFunction(Function function) {
        PsiElement returnArgument = FunctionImpl.getShortArrowFunctionArgument(function);
        if (returnArgument == null) {
          return;
        }
        // There is no return statement here, so the expression itself is both the value checked
        // and the element highlighted.
        checkReturnTypeCompatibility(function, returnArgument, returnArgument);
      }

      private void checkReturnTypeCompatibility(Function function,
                                                @Nullable PsiElement returnArgument,
                                                @NotNull PsiElement elementToHighlight) {
        final Project project = function.getProject();
        PhpType typeFromDeclaration = function.getDeclaredType(); // Declared type
        // Signature and PHPDoc types are joined, so a wider @return tag can make a value
        // acceptable that the signature alone would reject.
        final PhpType declaredType = new PhpType()
          .add(typeFromDeclaration)
          .add(function.getDocType()).globalLocationAware(function);
        // For "return $x ? 1 : 's';" the list holds both literals, and each is checked and
        // possibly reported separately.
        final List<PsiElement> arguments = collectArgumentsContributingToReturnType(returnArgument);
        for (PsiElement argument : arguments) {
          // Infer the type from return expression
          PhpType inferredType;
          if (argument instanceof PhpTypedElement) {
            inferredType = ((PhpTypedElement)argument).getGlobalType();
            // Outside strict mode a possibly-null result is tolerated: an inferred int|null is
            // checked as int.
            if (!STRICT_TYPE_CHECKING) {
              inferredType = inferredType.filterNull();
            }
          }
          else if (argument == null) {
            // Only a bare return produces a null entry here, and it is checked as VOID.
            inferredType = PhpType.VOID;
          }
          else {
            // Elements that carry no type get null here and are never reported.
            inferredType = null;
          }

          // Results with any unknown part are never reported, and neither are functions whose
          // declared type marks them as generators.
          if (inferredType != null && !inferredType.hasUnknown() && !canAccept(project, declaredType, inferredType)
              && !isGenerator(function, declaredType)) {
            String ns = function.getNamespaceName();
            // A bare return in a function with a signature type is always an ERROR; every other
            // mismatch uses the configured severity.
            final ProblemHighlightType highlightType = argument == null && !typeFromDeclaration.isEmpty()
                                                       ? ProblemHighlightType.ERROR
                                                       : ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
            // When the expression split into several branches the offending branch is highlighted;
            // otherwise the return statement or arrow expression is. Batch runs use a message
            // without the type names.
            holder.registerProblem(
              arguments.size() != 1 && argument != null
              ? argument
              : elementToHighlight,
              isOnTheFly
              ? PhpBundle.message("inspection.incompatible.return.type", declaredType.toStringRelativized(ns), inferredType.toStringRelativized(ns))
              : PhpBundle.message("inspection.incompatible.return.type.batch"),
              highlightType,
              getQuickFixes(function, declaredType, inferredType, elementToHighlight)
            );
          }
        }
      }

      // With scalars in the declared type under strict mode, strict rules alone decide if either
      // side is all scalar; for mixed types a match after filterScalarPrimitives and filterUnknown
      // on both sides also passes.
      private boolean canAccept(@NotNull Project project,
                                @NotNull PhpType declaredType,
                                @NotNull PhpType inferredType) {
        if (STRICT_TYPE_CHECKING && PhpType.intersects(declaredType, PhpType.SCALAR)) {
          if (PhpStrictTypeCheckingInspection.allScalar(declaredType) || PhpStrictTypeCheckingInspection.allScalar(inferredType)) {
            return PhpStrictTypeCheckingInspection.canAccept(declaredType, inferredType);
          }
          return PhpStrictTypeCheckingInspection.canAccept(declaredType, inferredType)
                 || (declaredType.filterScalarPrimitives().filterUnknown()
                       .isConvertibleFrom(inferredType.filterScalarPrimitives().filterUnknown(), PhpIndex.getInstance(project)));
        }
        else {
          // Unknown parts are dropped from both sides before the convertibility check against the
          // project index.
          return declaredType.filterUnknown()
            .isConvertibleFrom(inferredType.filterUnknown(), PhpIndex.getInstance(project));
        }
      }

      private static boolean isGenerator(@NotNull Function function, @NotNull PhpType declaredType) {
        // Because && binds tighter than ||, this is true if the declared type meets
        // GENERATOR_TYPE, or if it only probably is a generator and the inferred type also meets
        // GENERATOR_TYPE.
        return PhpType.intersects(PhpInconsistentReturnPointsInspection.GENERATOR_TYPE, declaredType) ||
               PhpInconsistentReturnPointsInspection.isProbablyGenerator(declaredType)
               && PhpType.intersects(PhpInconsistentReturnPointsInspection.GENERATOR_TYPE, function.getInferredType());
      }

      private static LocalQuickFix[] getQuickFixes(@NotNull Function function,
                                                   @NotNull PhpType declaredType,
                                                   @NotNull PhpType inferredType,
                                                   PsiElement elementToHighlight) {
        // A get hook's result is the property's value, so the only fix offered changes the field
        // type.
        if (function instanceof PhpPropertyHook) {
          return new LocalQuickFix[]{new PhpChangeFieldTypeToMatchGetHookReturnType(inferredType)};
        }

        List<LocalQuickFix> fixes = new SmartList<>();
        PhpDocComment phpDoc = function.getDocComment();
        if (phpDoc != null && phpDoc.getReturnTag() != null) {
          // Offered only when a @return tag exists; it widens the tag to the union of declared and
          // inferred types.
          fixes.add(new PhpExtendReturnTypeQuickFix(declaredType, new PhpType().add(declaredType).add(inferredType)));
        }
        PhpType typesWithoutNull = inferredType.filterNull();
        // Example: inferred int|null leaves one type after filterNull, so the fix is offered on
        // any level; int|string needs union type support, and a plain null needs standalone null
        // support.
        if (typesWithoutNull.size() == 1
            || typesWithoutNull.size() > 1 && PhpLanguageFeature.UNION_TYPES.isSupported(function.getProject())
            || inferredType.equals(PhpType.NULL) &&
               PhpLanguageFeature.STANDALONE_NULL_FALSE.isSupported(function.getProject())) {
          fixes.add(new PhpChangeReturnTypeQuickFix(function.getProject(), declaredType, inferredType));
        }
        // Statement-level fixes apply only when the highlight is a return statement, never for an
        // arrow or hook expression.
        if (elementToHighlight instanceof PhpReturn) {
          if (PhpType.VOID.equals(declaredType)) {
            // since return type is void, we shouldn't have any argument here
            PsiElement returnArgument = ((PhpReturn)elementToHighlight).getArgument();
            if (returnArgument != null) {
              fixes.add(LocalQuickFix.from(new PhpDeleteElementQuickFix(returnArgument, PhpBundle.message("quickfix.delete.return.argument"))));
            }
          }
          else if (!function.getDeclaredType().isEmpty() && function.getDeclaredType().isNullable()) {
            fixes.add(LocalQuickFix.from(new PhpReplaceWithReturnNullQuickFix((PhpReturn)elementToHighlight)));
          }
        }
        // The array can be empty when no condition above matched.
        return fixes.toArray(LocalQuickFix.EMPTY_ARRAY);
      }
    };
  }

  /**
   * Filter out ternary and {@code ??} expressions, and find all the arguments that should be considered to determine the return type.
   *
   * @param returnArgument return expression
   * @return flatten arguments of ternary and coalesce expressions (e.g. {@code a ? b : c} returns list containing {@code b} and {@code c})
   */
  public static @NotNull List<PsiElement> collectArgumentsContributingToReturnType(PsiElement returnArgument) {
    List<PsiElement> arguments = new SmartList<>();
    // Each entry pairs an expression with a flag telling whether a null literal there counts as a
    // possible result; the top expression starts with true.
    Deque<Pair<PsiElement, Boolean>> expressions = ContainerUtil.newLinkedList(Pair.create(returnArgument, true));
    while (!expressions.isEmpty()) {
      // push and pop both work at the front, so the list is walked depth first and "a ? b : c"
      // yields c before b.
      Pair<PsiElement, Boolean> element = expressions.pop();
      PsiElement expression = element.first;
      boolean shouldAddNull = element.second;
      if (expression instanceof ParenthesizedExpression) {
        PhpPsiElement unparenthesized = ((ParenthesizedExpression)expression).extract();
        // Empty parentheses contribute nothing to the result.
        if (unparenthesized != null) {
          expressions.push(Pair.create(unparenthesized, shouldAddNull));
        }
      }
      else if (expression instanceof TernaryExpression) {
        expressions.push(Pair.create(((TernaryExpression)expression).getTrueVariant(), shouldAddNull));
        expressions.push(Pair.create(((TernaryExpression)expression).getFalseVariant(), shouldAddNull));
      }
      else if (PhpPsiUtil.isOfType(expression, PhpElementTypes.COALESCE_EXPRESSION)) {
        // The left operand of ?? gets false, and parentheses or ternaries inside it inherit that
        // flag. Example: "$x ?? null" pushes $x with false and null with true; null is popped
        // first and kept, then $x, giving [null, $x].
        expressions.push(Pair.create(((BinaryExpression)expression).getLeftOperand(), Boolean.FALSE));
        expressions.push(Pair.create(((BinaryExpression)expression).getRightOperand(), shouldAddNull));
      }
      else if (!shouldAddNull && PhpCodeInsightUtil.isNull(expression)) {
        // a null on the left side of ?? never becomes the result
      }
      else {
        // Any other expression, including a null reached with the flag true, is a possible
        // returned value.
        arguments.add(expression);
      }
    }
    return arguments;
  }

  public static class PhpReplaceWithReturnNullQuickFix extends PsiUpdateModCommandAction<PhpReturn> {
    public PhpReplaceWithReturnNullQuickFix(PhpReturn statement) {
      super(statement);
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PhpReturn element, @NotNull ModPsiUpdater updater) {
      // The new statement is built from the text "null", so the original argument is discarded
      // with the old statement.
      element.replace(PhpPsiElementFactory.createReturnStatement(context.project(), "null"));
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with", "return null;");
    }
  }

  /**
   * Bound by name to the checkbox in getOptionsPane; when false, null is removed from inferred
   * types and plain convertibility decides acceptance.
   */
  public boolean STRICT_TYPE_CHECKING = false;

  @Override
  public @NotNull OptPane getOptionsPane() {
    return pane(
      checkbox("STRICT_TYPE_CHECKING", PhpBundle.message("inspection.incompatible.return.type.strict.type.checking"))
    );
  }
}
