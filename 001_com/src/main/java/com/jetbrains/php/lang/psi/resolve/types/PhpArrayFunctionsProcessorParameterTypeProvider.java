/*
 * Supplies parameter types for closures passed to array_map and array_filter. createLocalType
 * climbs from a closure parameter to the function call that receives the closure. Depending on the
 * function and the closure's argument position, it returns numeric or the array argument's element
 * type signed with KEY. complete drops the first two characters of such a signature and resolves
 * the rest globally, and getBySignature defers to the index. getType returns null.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpArrayFunctionsProcessorParameterTypeProvider implements PhpTypeProvider4
{
  public static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('\u8501');

  @Override
  public char getKey() {
    return KEY.getKey();
  }

  @Override
  public @Nullable PhpType getType(PsiElement psiElement) {
    return null;
  }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    return PhpType.global(project, expression.substring(2));
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    return PhpIndex.getInstance(project).getBySignature(expression, visited, depth);
  }

  public static @Nullable PhpType createLocalType(final @NotNull Parameter element) {
    final Function closure = PhpPsiUtil.getParentOfClass(element, Function.class);
    if (closure == null || !closure.isClosure()) return null;

    final PhpExpression closureArgument = ObjectUtils.tryCast(closure.getParent(), PhpExpression.class);
    if (closureArgument == null) return null;

    final ParameterList parameterList = ObjectUtils.tryCast(closureArgument.getParent(), ParameterList.class);
    if (parameterList == null) return null;

    final String functionName = getFunctionName(parameterList);
    if (functionName == null) return null;

    final PsiElement[] parameters = parameterList.getParameters();
    final int closureIndex = ArrayUtil.indexOf(parameters, closureArgument);

    // array_map takes the callback first and the array second, so the element type comes from
    // argument 1. The name match ignores case.
    if (closureIndex == 0 && functionName.equalsIgnoreCase("array_map")) {
      return getElementType(parameters, 1);
    }

    // array_filter takes the array first and the callback second. With ARRAY_FILTER_USE_KEY, or
    // for the closure's second parameter, the value is an array key and gets numeric. Otherwise it
    // gets the element type of argument 0.
    if (closureIndex == 1 && functionName.equalsIgnoreCase("array_filter")) {
      final PsiElement mode = parameterList.getParameter(2);
      if (mode instanceof ConstantReference && "\\ARRAY_FILTER_USE_KEY".equals(((ConstantReference)mode).getFQN())
          || PhpCodeInsightUtil.getParameterIndex(element) == 1) {
        return PhpType.NUMERIC;
      }
      return getElementType(parameters, 0);
    }

    return null;
  }

  private static @Nullable String getFunctionName(final ParameterList parameterList) {
    final FunctionReference functionReference = ObjectUtils.tryCast(parameterList.getParent(), FunctionReference.class);
    // Method calls are excluded, so only plain function calls can match array_map or array_filter.
    if (functionReference == null || functionReference instanceof MethodReference) return null;
    return functionReference.getName();
  }

  private static @Nullable PhpType getElementType(final PsiElement[] parameters, final int index) {
    if (index >= parameters.length) return null;
    final PhpTypedElement type = ObjectUtils.tryCast(parameters[index], PhpTypedElement.class);
    // Each element type is signed with KEY so complete can resolve it later. A missing argument,
    // or one without a type, gives null.
    return type != null? type.getType().elementType().map(KEY::sign) : null;
  }
}
