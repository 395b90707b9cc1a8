package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.elements.PhpEval;
import com.jetbrains.php.lang.psi.elements.PhpExit;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPrintExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.PhpThrow;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTriviallyPureFunctionsIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTriviallyPureFunctionsIndex.PurityType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells whether evaluating a piece of PHP code can change state that outlives it: assignments, increments, output,
 * includes, exits, throws, yields, global and static declarations, and calls or constructions that are not known to
 * be pure. "global" allows code that only reads global state (the standard functions and #[Pure(true)] functions
 * that do).
 */
public final class PhpSideEffectDetector {
  /**
   * Fully qualified with a leading backslash, as the attribute lookups expect.
   */
  public static final String PURE_ATTRIBUTE_FQN = "\\JetBrains\\PhpStorm\\Pure";

  /** The functions that print their value unless asked to return it, with what they return when they print. */
  private static final Map<String, String> EXPORT_FUNCTIONS_RESULTS = Map.of("\\var_export", "null", "\\print_r", "true");

  private PhpSideEffectDetector() {
  }

  /**
   * Global state may be read, calls are checked and every write counts.
   */
  public static boolean canContainSideEffect(@Nullable PsiElement element) {
    return canContainSideEffect(element, true);
  }

  public static boolean canContainSideEffect(@Nullable PsiElement element, boolean global) {
    return canContainSideEffect(element, global, true, false);
  }

  /**
   * @param checkCalls       calls and constructions count unless they are known to be pure; when false they are left
   *                         to the caller (their arguments are still checked)
   * @param allowLocalWrites writes to local variables (and their array elements) do not count, as inside a function
   *                         body whose locals are gone when it returns
   */
  public static boolean canContainSideEffect(@Nullable PsiElement element, boolean global, boolean checkCalls, boolean allowLocalWrites) {
    if (element == null) return false;
    // Stopping here also keeps the recursion below out of closure bodies.
    if (element instanceof Function) return false; // a function or closure declared here runs only when called
    if (element instanceof PhpEchoStatement || element instanceof PhpPrintExpression || element instanceof Include ||
        element instanceof PhpEval || element instanceof PhpExit || element instanceof PhpThrow ||
        element instanceof PhpThrowExpression || element instanceof PhpYield || element instanceof Global ||
        element instanceof PhpStaticStatement) {
      return true;
    }
    if (element instanceof AssignmentExpression assignment && !(allowLocalWrites && isLocalWrite(assignment.getVariable()))) {
      return true;
    }
    if (element instanceof UnaryExpression unary && isIncrementOrDecrement(unary.getOperationType()) &&
        !(allowLocalWrites && isLocalWrite(unary.getValue()))) {
      return true;
    }
    // unset counts unless every argument is a local write. E.g. unset($a, $this->b) counts because
    // $this->b is not one.
    if (element instanceof PhpUnset unset &&
        !(allowLocalWrites && ContainerUtil.and(unset.getArguments(), PhpSideEffectDetector::isLocalWrite))) {
      return true;
    }
    if (checkCalls && element instanceof FunctionReference reference && !isPureCall(reference, global)) return true;
    if (checkCalls && element instanceof NewExpression newExpression && !PhpCodeInsightUtil.isStdPureConstructor(newExpression)) {
      return true;
    }
    // The check goes down into every child. With checkCalls false, a call's arguments are still
    // checked this way.
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (canContainSideEffect(child, global, checkCalls, allowLocalWrites)) return true;
    }
    return false;
  }

  private static boolean isIncrementOrDecrement(@Nullable IElementType operation) {
    return operation == PhpTokenTypes.opINCREMENT || operation == PhpTokenTypes.opDECREMENT;
  }

  /** A write to a local variable or to an element of a local array. */
  private static boolean isLocalWrite(@Nullable PsiElement target) {
    // Strips array accesses down to their base, e.g. $a['x'][1] to $a.
    while (target instanceof ArrayAccessExpression arrayAccess) {
      target = arrayAccess.getValue();
    }
    if (!(target instanceof Variable variable)) return false;
    String name = variable.getName();
    // Writes through $this or $GLOBALS reach state that outlives the function, so they are never
    // local.
    return name != null && !name.equals("this") && !name.equals("GLOBALS");
  }

  private static boolean isPureCall(@NotNull FunctionReference reference, boolean global) {
    if (PhpCodeInsightUtil.isStdPureFunction(reference, global)) return true;
    ResolveResult[] results = reference.multiResolve(false);
    // A call that resolves to nothing is not known to be pure, so it counts as an effect.
    if (results.length == 0) return false;
    Set<Function> visited = new HashSet<>();
    for (ResolveResult result : results) {
      // Every resolve target must be pure, and none may be anything other than a function.
      // Overrides are not asked about here.
      if (!(result.getElement() instanceof Function function) || !isPure(function, global, false, visited)) return false;
    }
    return true;
  }

  /**
   * Whether calling the function changes no state: it says so with #[Pure] (#[Pure(true)] only when global state
   * may be read), or the purity index found it so.
   *
   * @param withOverrides a method also needs its overriding methods to be pure (the call may reach any of them)
   * @param visited       the functions already asked about on this path; one asked again counts as pure
   */
  public static boolean isPure(@NotNull Function function, boolean global, boolean withOverrides, @NotNull Set<Function> visited) {
    // The set is never cleared during one query, so a function met again, through recursion or a
    // second resolve target, is taken as pure. This keeps the walk from looping.
    if (!visited.add(function)) return true;
    if (hasPureAttribute(function)) {
      // The attribute takes precedence over the index. #[Pure(true)] is accepted only when global
      // state may be read.
      return global || !ContainerUtil.exists(function.getAttributes(PURE_ATTRIBUTE_FQN), PhpSideEffectDetector::isUsingGlobalScope);
    }
    PurityType purity = PhpTriviallyPureFunctionsIndex.getPurity(function);
    // PURE_GLOBAL means the function reads global state, which is only allowed when global is
    // true.
    if (purity == PurityType.NOT_PURE || (purity == PurityType.PURE_GLOBAL && !global)) return false;
    // With withOverrides, any method that is not final, static or private is rejected even when it
    // is pure itself. Otherwise a call could reach an impure override.
    return !withOverrides || !(function instanceof Method method) || method.isFinal() || method.isStatic() ||
           method.getAccess() == PhpModifier.Access.PRIVATE;
  }

  public static boolean hasPureAttribute(@NotNull Function function) {
    return !function.getAttributes(PURE_ATTRIBUTE_FQN).isEmpty();
  }

  /** #[Pure(true)]: the function may read global state. */
  public static boolean isUsingGlobalScope(@NotNull PhpAttribute attribute) {
    PsiElement[] parameters = attribute.getParameters();
    // Only the first parameter is read, and its text is compared ignoring case, so #[Pure(TRUE)]
    // counts too.
    return parameters.length > 0 && parameters[0] instanceof PhpPsiElement && "true".equalsIgnoreCase(parameters[0].getText());
  }

  /**
   * For a call of a function that prints its value unless its second argument asks to return it (var_export,
   * print_r), the text of the constant it returns when it prints; null for any other call.
   *
   * @param global the call may fall back to the global function of the same name
   */
  public static @Nullable String getExportFunctionConstantReturnResult(@NotNull FunctionReference reference, boolean global) {
    // Without global, only the call's own FQN is tried, and a call with no FQN gives null.
    for (String fqn : global ? PhpCodeInsightUtil.getFqnsToCheck(reference) : ContainerUtil.createMaybeSingletonList(reference.getFQN())) {
      // PHP function names ignore case, so \Print_R matches the lower-case keys.
      String result = EXPORT_FUNCTIONS_RESULTS.get(fqn.toLowerCase());
      if (result != null) return result;
    }
    return null;
  }
}
