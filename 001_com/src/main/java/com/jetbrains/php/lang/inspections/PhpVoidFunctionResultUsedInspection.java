/*
 * Reports calls whose result is used even though every function or method they resolve to is typed
 * void or never. The visitor sends each function call and each method reference, except those
 * inside a trait use rule, to analyzeCall. analyzeCall decides from the call's position whether
 * its value is consumed: as a binary operand, inside a match arm, or anywhere else.
 * registerProblem first checks the name stub indexes, then resolves the call and reports only when
 * all targets are void or never and the call is not on a Mockery, PhpSpec or Prophecy mock. The
 * message combines a type word, a kind word and the called name.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpNeverTypedNoReturnProvider;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpDefaultMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpCustomFunctionPredicateIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionAlwaysThrowsIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionNonVoidReturnTypeIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionVoidReturnTypeIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodNonVoidReturnTypeIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodVoidReturnTypeIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.mockery.PhpMockeryTypeInferenceUtil;

import java.util.Collection;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpVoidFunctionResultUsedInspection extends PhpInspection {
  /**
   * Message key, filled with the type word, the kind word and the callee name in that order, as in
   * registerProblem.
   */
  public static final String DESCRIPTION = "inspection.invalid.function.result.used.problem";

  public static final String METHOD = "inspection.invalid.function.result.used.problem.method";
  public static final String FUNCTION = "inspection.invalid.function.result.used.problem.function";

  /**
   * Type word used when the resolved targets include both void and never ones.
   */
  public static final String VOID_NEVER = "inspection.void.never.function.result.used.problem.type";

  public static final String VOID = "inspection.void.function.result.used.problem.type";
  public static final String NEVER = "inspection.never.function.result.used.problem.type";

  /**
   * Type-name suffixes: a method call whose expression type ends with one of these is taken as
   * mock setup and is not reported.
   */
  public static final String PHP_SPEC_SUBJECT = "\\PhpSpec\\Wrapper\\Subject";
  public static final String METHOD_PROPHECY = "\\Prophecy\\Prophecy\\MethodProphecy";

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        analyzeCall(reference, holder, FUNCTION);
      }

      @Override
      public void visitPhpMethodReference(final MethodReference reference) {
        // A method named inside a trait use rule is referenced, not called, so it has no result to
        // check.
        if (PhpPsiUtil.isOfType(reference.getParent(), PhpStubElementTypes.TRAIT_USE_RULE)) {
          return;
        }
        analyzeCall(reference, holder, METHOD);
      }
    };
  }

  private static void analyzeCall(final @NotNull FunctionReference reference, final @NotNull ProblemsHolder holder,
                                  final @Nls @NotNull String kind) {
    String name = reference.getName();
    // A call without a usable name cannot be looked up in the name indexes, so it is skipped.
    if (StringUtil.isEmptyOrSpaces(name)) {
      return;
    }

    final PsiElement parent = reference.getParent();
    if (parent instanceof BinaryExpression binaryExpression) {
      final PsiElement rightOperand = binaryExpression.getRightOperand();
      // As the right operand of a short-circuit operator, as in `$ok && log()`, the call acts as a
      // conditional statement and is reported only if the whole binary expression is used. As the
      // left operand, or with any other operator, its value is always consumed.
      if (rightOperand != reference || !PhpLangUtil.isShortCircuitOperator(binaryExpression.getOperationType()) ||
          PhpCodeInsightUtil.isResultUsed(parent)) {
        registerProblem(reference, holder, kind, name);
      }
    }
    else if (parent instanceof PhpMatchArm) {
      PhpExpression matchBody = ((PhpMatchArm)parent).getBodyExpression();
      // In a default arm, a call to a function known to always throw is allowed, because it never
      // produces a value.
      if (parent instanceof PhpDefaultMatchArm &&
          PhpCustomFunctionPredicateIndex.matchesHierarchyAware(reference, PhpFunctionAlwaysThrowsIndex.class)) {
        return;
      }
      // A call that is the arm body counts only if the value of the enclosing match is used;
      // anywhere else in the arm, its value is consumed.
      if (reference != matchBody || PhpCodeInsightUtil.isResultUsed(parent.getParent())) {
        registerProblem(reference, holder, kind, name);
      }
    }
    else {
      if (PhpCodeInsightUtil.isResultUsed(reference)) {
        // The body of a short arrow function such as `fn() => doWork()` is exempt, even though its
        // value counts as used.
        if (parent instanceof FunctionImpl &&
            FunctionImpl.isShortArrowFunction((Function)parent) &&
            FunctionImpl.getShortArrowFunctionArgument((Function)parent) == reference) {
          return;
        }
        registerProblem(reference, holder, kind, name);
      }
    }
  }

  private static void registerProblem(@NotNull FunctionReference reference, @NotNull ProblemsHolder holder,
                                      @Nls @NotNull String kind, @NotNull String name) {
    // This is an index check made before the costly resolve. If no void-typed or never-typed
    // function of this name is indexed, but other-typed ones are, no target can qualify.
    if (!voidTypedFunctionWithNameExists(reference) &&
        !PhpNeverTypedNoReturnProvider.neverTypedFunctionWithNameExists(reference) &&
        nonVoidTypedFunctionWithNameExists(reference) &&
        PhpNeverTypedNoReturnProvider.nonNeverTypedFunctionWithNameExists(reference)
    ) {
      return;
    }
    // These are all the functions the call may resolve to; if there are none, there is nothing to
    // judge.
    final Collection<Function> functions = reference.multiResolveStrict(Function.class);
    if (functions.isEmpty()) {
      return;
    }

    boolean voidExists = false, neverExists = false;
    boolean inapplicableTypeExists = false;

    // A single target of any other type ends the loop and suppresses the report, so a call is
    // flagged only when every candidate is void or never.
    for (Function function : functions) {
      final PhpType type = function.getGlobalType();
      if (PhpType.VOID.equals(type)) {
        voidExists = true;
      }
      else if (PhpType.NEVER.equals(type)) {
        neverExists = true;
      }
      else {
        inapplicableTypeExists = true;
        break;
      }
    }

    if (inapplicableTypeExists || isMockeryMockCall(reference)) {
      return;
    }

    // For example, targets void and never give VOID_NEVER, only never gives NEVER, and only void
    // gives VOID.
    String typeKey = voidExists && neverExists
                     ? VOID_NEVER
                     : neverExists
                       ? NEVER
                       : VOID;
    holder.registerProblem(
      reference,
      PhpBundle.message(DESCRIPTION, PhpBundle.message(typeKey), PhpBundle.message(kind), name)
    );
  }

  private static boolean voidTypedFunctionWithNameExists(@NotNull FunctionReference reference) {
    return PhpNeverTypedNoReturnProvider.functionWithNameExistsInStubIndex(
      reference,
      PhpMethodVoidReturnTypeIndex.KEY,
      PhpFunctionVoidReturnTypeIndex.KEY
    );
  }

  private static boolean nonVoidTypedFunctionWithNameExists(@NotNull FunctionReference reference) {
    return PhpNeverTypedNoReturnProvider.functionWithNameExistsInStubIndex(
      reference,
      PhpMethodNonVoidReturnTypeIndex.KEY,
      PhpFunctionNonVoidReturnTypeIndex.KEY
    );
  }

  /**
   * Only method calls are checked. The call is skipped if any of its expression's global types is
   * a Mockery expectation, or ends with the PhpSpec subject or Prophecy method-prophecy name.
   */
  private static boolean isMockeryMockCall(FunctionReference reference) {
    return reference instanceof MethodReference
           && ContainerUtil.exists(PhpType.global(reference).getTypes(),
                                   type -> isMockeryExpectationInterface(reference.getProject(), type) ||
                                           isMockMethodCall(type));
  }

  /**
   * Both conditions must hold: the type must be in the Mockery namespace and be convertible to the
   * expectation interface.
   */
  private static boolean isMockeryExpectationInterface(@NotNull Project project, String type) {
    return PhpMockeryTypeInferenceUtil.isMockeryNamespace(type)
           && PhpMockeryTypeInferenceUtil.MOCKERY_EXPECTATION_INTERFACE.isConvertibleFromGlobal(project, PhpType.from(type));
  }

  private static boolean isMockMethodCall(String type) {
    // Matching is by suffix, so the type string must end with the fully qualified name, including
    // its leading backslash.
    return type.endsWith(PHP_SPEC_SUBJECT) || type.endsWith(METHOD_PROPHECY);
  }
}
