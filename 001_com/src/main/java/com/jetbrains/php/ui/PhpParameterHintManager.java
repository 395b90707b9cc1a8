/*
 * Computes inline parameter-name hints for one PHP function call or `new` expression, all at
 * construction, and exposes them through getDescriptors. The constructor resolves the callee to a
 * Function; for `new`, this is the class's constructor. It then decides whether any hints are
 * wanted and, if so, hands the arguments and parameters to buildDescriptors. That method pairs
 * each argument with its mapped parameter and uses shouldInlineParameterName and the "unclear
 * expression" checks to pick the arguments that get a hint. createInlayInfo builds each hint's
 * text and places it at the argument's start offset.
 */
package com.jetbrains.php.ui;

import com.intellij.codeInsight.hints.InlayInfo;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpParameterHintManager {

  /**
   * Hint text put at a named argument's name when its parameter is passed by reference; such
   * arguments never get a name hint because the name is already written.
   */
  public static final String PASS_BY_REF_FOR_NAMED_ARGUMENT = "&&";

  @NotNull
  private final List<InlayInfo> myDescriptors;

  public PhpParameterHintManager(@NotNull ParameterListOwner callExpression,
                                 boolean showForAll,
                                 final boolean passByRef) {
    PsiElement[] callArguments = callExpression.getParameters();
    // Stays null when the class reference is missing or unresolved, or the callee is neither kind
    // of call; the descriptor list then stays empty.
    PsiElement resolveResult = null;

    List<InlayInfo> descriptors = Collections.emptyList();
    if (callExpression instanceof NewExpression) {
      ClassReference classReference = ((NewExpression)callExpression).getClassReference();
      if (classReference != null) {
        resolveResult = classReference.resolve();
      }
      if (resolveResult instanceof PhpClass) {
        // If getConstructor returns null, the Function check below fails and no hints are built.
        resolveResult = ((PhpClass)resolveResult).getConstructor();
      }
    }
    else if (callExpression instanceof FunctionReference) {
      resolveResult = ((FunctionReference)callExpression).resolve();
    }

    // Since && binds tighter than ||, without showForAll or passByRef hints are built only for a
    // non-setter with at least one unclear argument: setName("x") gets none, foo("x") does.
    if (resolveResult instanceof Function method
      && (showForAll
      || passByRef
      || isMethodToShowParams(resolveResult) && hasUnclearExpressions(callArguments))) {
      Parameter[] parameters = method.getParameters();
      descriptors = buildDescriptors(callArguments, parameters, showForAll, passByRef);
    }
    myDescriptors = descriptors;
  }

  private static boolean isMethodToShowParams(@NotNull PsiElement resolveResult) {
    if (resolveResult instanceof Function method) {
      return !isSetter(method);
    }

    return false;
  }

  private static boolean hasSingleParameter(Function method) {
    return method.getParameters().length == 1;
  }

  /**
   * Counts as a setter with exactly one parameter and a name that is "set" or "set" followed by an
   * uppercase letter: "setName" qualifies, "settle" does not; the length test comes first so
   * charAt(3) is never read past the end.
   */
  private static boolean isSetter(Function method) {
    String methodName = method.getName();
    if (!hasSingleParameter(method) ||
        !methodName.startsWith("set") ||
        !(methodName.length() == 3 || Character.isUpperCase(methodName.charAt(3)))) {
      return false;
    }
    return true;
  }

  /**
   * Number and string literals, signed numbers, constants, class constants, and binary and ternary
   * expressions count as unclear, because their meaning is not obvious without the parameter name.
   */
  static boolean isUnclearExpression(@Nullable final PsiElement callArgument) {
    if (PhpPsiUtil.isOfType(callArgument, PhpElementTypes.NUMBER, PhpElementTypes.STRING)) {
      return true;
    }

    if (callArgument instanceof UnaryExpression expr) {
      final PsiElement op = expr.getOperation();
      // "-5" counts as unclear, "-$x" does not.
      return PhpPsiUtil.isOfType(op, PhpTokenTypes.opMINUS, PhpTokenTypes.opPLUS)
          && PhpPsiUtil.isOfType(expr.getValue(), PhpElementTypes.NUMBER);
    }

    if (callArgument instanceof ConstantReference
        || callArgument instanceof ClassConstantReference
        || callArgument instanceof BinaryExpression
        || callArgument instanceof TernaryExpression) {
      return true;
    }

    return false;
  }

  @NotNull
  public List<InlayInfo> getDescriptors() {
    return myDescriptors;
  }

  @NotNull
  private static List<InlayInfo> buildDescriptors(PsiElement @NotNull [] callArguments,
                                                  Parameter @NotNull [] parameters,
                                                  boolean showForAll,
                                                  final boolean passByRef) {

    final List<InlayInfo> descriptors = new ArrayList<>();
    // Stops at the shorter array, so arguments past the last declared parameter are never visited,
    // even for a variadic parameter.
    for (int i = 0; i < Math.min(callArguments.length, parameters.length); i++) {
      final PsiElement arg = callArguments[i];
      // The parameter comes from getMappedParam, not from parameters[i]; a null result skips this
      // argument.
      final Parameter param = PhpParamsInspection.getMappedParam(Arrays.asList(callArguments), Arrays.asList(parameters), i);

      if (param != null && (showForAll
                            || (passByRef && param.isPassByRef())
                            || (param.isVariadic() && hasUnclearExpressionStartingFrom(i, callArguments))
                            || shouldInlineParameterName(arg, param))) {
        // A non-null name identifier marks a named argument; it gets only the "&&" marker, and
        // only when the parameter is by reference.
        final PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(arg);
        if (nameIdentifier != null) {
          if (param.isPassByRef()) {
            descriptors.add(new InlayInfo(PASS_BY_REF_FOR_NAMED_ARGUMENT, nameIdentifier.getTextRange().getStartOffset()));
          }
        }
        else {
          descriptors.add(createInlayInfo(arg, param, showForAll, passByRef));
        }
      }
    }
    return descriptors;
  }

  @NotNull
  private static InlayInfo createInlayInfo(@NotNull PsiElement callArgument,
                                           @NotNull Parameter methodParam,
                                           boolean showForAll,
                                           final boolean passByRef) {
    String paramName = methodParam.getName();
    final String shownName;
    // In pass-by-ref mode without showForAll, a named-element argument whose name equals the
    // parameter name shows an empty name, so the hint is just "&".
    if (passByRef && !showForAll && callArgument instanceof PhpNamedElement && paramName.equals(((PhpNamedElement)callArgument).getName())) {
      shownName = "";
    } else {
      shownName = paramName;
    }
    // For example, a by-reference variadic parameter "items" gives "&...items".
    String text = (methodParam.isPassByRef() ? "&" : "") + (methodParam.isVariadic() ? "..." : "") + shownName;
    return new InlayInfo(text, callArgument.getTextRange().getStartOffset());
  }

  /**
   * Return true if a parameter name should be shown as an inline hint.
   * @param argument actual argument in the call
   * @param parameter matched parameter
   * @return true if a parameter name should be shown as an inline hint
   */
  private static boolean shouldInlineParameterName(@NotNull final PsiElement argument,
                                                   @NotNull final Parameter parameter) {
    if (parameter instanceof ConstantReference) {
      return false;
    }

    if (parameter.isPassByRef()) {
      return false;
    }

    // Passing $value to parameter $value needs no hint, because the names already match.
    if (argument instanceof Variable
        && PhpLangUtil.equalsVariableNames(parameter.getName(), ((Variable)argument).getName())) {
      return false;
    }

    if (isUnclearExpression(argument)) {
      return true;
    }

    return false;
  }

  private static boolean hasUnclearExpressionStartingFrom(int index, PsiElement[] callArguments) {
    // Scans from index to the end of all arguments, not only those the caller's loop visits.
    for (int i = index; i < callArguments.length; i++) {
      PsiElement arg = callArguments[i];
      if (isUnclearExpression(arg)) {
        return true;
      }
    }
    return false;
  }

  private static boolean hasUnclearExpressions(PsiElement @NotNull [] arguments) {
    for (PsiElement argument : arguments) {
      if (isUnclearExpression(argument)) {
        return true;
      }
    }

    return false;
  }
}
