/*
 * Finds the language for a string used as an argument of a function call, a new expression or an
 * attribute. It walks up to the owner of the argument list without leaving the current statement,
 * finds which argument holds the string (directly or as a concatenation operand), and skips
 * resolving unless the subclass's cheap name check passes. Each resolved target function then has
 * the argument mapped to its parameter, and the first language the subclass gives for a function
 * and parameter is returned.
 */
package com.jetbrains.php.injection;

import com.intellij.lang.Language;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpFunctionParameterLanguageInjectorBase extends PhpInjectorBase {

  /**
   * Elements that own an argument list; the cast below relies on each match being a
   * ParameterListOwner.
   */
  private static final Condition<PsiElement> MAY_HAVE_LANGUAGE_PARAMETER_INJECTION =
    given -> given instanceof FunctionReference || given instanceof PhpAttribute || given instanceof NewExpression;

  @Override
  public @Nullable Language doGetInjectedLanguage(@NotNull PsiElement context) {
    // The Statement condition stops the upward search, so a string is never tied to a call outside
    // its own statement.
    ParameterListOwner parameterListOwner =
      (ParameterListOwner)PhpPsiUtil.getParentByCondition(context, MAY_HAVE_LANGUAGE_PARAMETER_INJECTION, Statement.INSTANCEOF);
    if (parameterListOwner == null) {
      return null;
    }

    List<PsiElement> arguments = Arrays.asList(parameterListOwner.getParameters());
    // E.g. for foo($a, 'x' . $y) with context 'x', the index is 1 because 'x' is an operand of the
    // second argument.
    int argumentIndex = ContainerUtil.indexOf(arguments, element -> PhpFunctionParameterLanguageInjectorBase.isPartOfInjectedArgument(context, element));

    if (argumentIndex < 0) {
      return null;
    }

    PhpReference reference = PhpWorkaroundUtil.getFunctionReferenceToResolve(parameterListOwner);
    // The name check runs before resolving, so calls the subclass can never inject skip the
    // costlier resolve.
    if (reference == null || !canResolveToFunctionWithParameterToInject(reference)) {
      return null;
    }

    // A reference may resolve to several functions; the first that gives a mapped parameter and a
    // language wins.
    for (Function f : PhpWorkaroundUtil.resolveTargetFunctions(reference)) {
      final Parameter param = PhpParamsInspection.getMappedParam(arguments, Arrays.asList(f.getParameters()), argumentIndex);
      final Language language = param != null ? getLanguageToInject(f, param) : null;
      if (language != null) {
        return language;
      }
    }
    return null;
  }

  protected abstract boolean canResolveToFunctionWithParameterToInject(@NotNull PhpReference reference);

  /**
   * A function reference uses its own name; a class reference, as in new Foo(), stands for its
   * constructor, so "__construct" is checked.
   */
  protected @Nullable String getNameToCheckResolve(@NotNull PhpReference reference) {
    if (reference instanceof FunctionReference) {
      return reference.getName();
    }
    else if (reference instanceof ClassReference) {
      return "__construct";
    }
    return null;
  }

  protected abstract Language getLanguageToInject(Function function, Parameter param);

  /**
   * True when the argument is the context itself or a concatenation whose unwrapped operands
   * include the context.
   */
  private static boolean isPartOfInjectedArgument(@NotNull PsiElement context, PsiElement argument) {
    return argument == context ||
           argument instanceof ConcatenationExpression &&
           PhpCompletionContributor.unwrapOperands((ConcatenationExpression)argument).contains(context);
  }
}
