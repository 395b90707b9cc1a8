/*
 * Extends generic template substitution to function and method parameters. For a variable that
 * refers to a parameter, getType returns the parameter's signature when the method's class may
 * inherit templates, the parameter has its own substitutions, or the function's doc tags use a
 * template. Template info is gathered through the shared member routine. That routine walks super
 * methods and uses their parameter with the same name.
 */
package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public final class PhpGenericsParameterExtendedGenericTypeProvider
  extends PhpGenericsBaseExtendedWithGenericTypeProvider<Parameter> {

  @Override
  public char getKey() {
    return PhpTypeSignatureKey.PARAMETER.getKey();
  }

  // parameter signatures are nested one level deeper than member signatures
  @Override
  protected @Nullable String getClassRef(@Nullable String expression) {
    return super.getClassRef(super.getClassRef(expression));
  }

  @Override
  protected Class<Parameter> getElementClass() {
    return Parameter.class;
  }

  @Override
  protected PhpClass getContainingClass(Parameter element) {
    // Only a method parameter has a class; parameters of plain functions, or with no enclosing
    // function, give null.
    Function function = PhpPsiUtil.getParentOfClass(element, Function.class);
    return function instanceof Method ? ((Method)function).getContainingClass() : null;
  }

  @Override
  protected Collection<String> getDeclaredTypes(Parameter m) {
    return PhpGenericsMemberBaseExtendedWithGenericTypeProvider.getDocDeclaredTypes(m);
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    if (element instanceof Variable) {
      Function function = PhpPsiUtil.getParentOfClass(element, Function.class);
      // Outside any function a variable cannot be a parameter, so the base provider handles it.
      if (function == null) return super.getType(element);
      List<Parameter> parameters = Arrays.asList(function.getParameters());
      // The parameter is matched by name first. The variable must also resolve locally to one of
      // the function's parameters, so a same-named variable that resolves elsewhere is not treated
      // as the parameter.
      Parameter parameter = ContainerUtil.find(parameters,
                                               p -> PhpLangUtil.equalsParameterNames(p.getName(),
                                                                                     ((Variable)element).getName()));
      if (parameter != null && ContainerUtil.intersects(parameters,
                                                        ((Variable)element).resolveLocal()) &&
          (function instanceof Method && PhpGenericsMemberBaseExtendedWithGenericTypeProvider.mayExtendSuperTemplates(
            ((Method)function).getContainingClass()) ||
           !getSubstitutedTemplateInfo(parameter, false).isEmpty() ||
           PhpGenericsMemberBaseExtendedWithGenericTypeProvider.containsTemplatesInDocTag(
             function))) {
        // The signature is built from both the parameter and its function, so it can be resolved
        // later in the context of that function.
        return PhpType.from(
          ParameterImpl.getParameterSignature(parameter, function));
      }
    }
    return super.getType(element);
  }

  @Override
  protected @Nullable Collection<TemplateInfo> getSubstitutedTemplateInfo(Parameter m,
                                                                          Collection<Parameter> visited,
                                                                          boolean global) {
    Method method =
      ObjectUtils.tryCast(PhpPsiUtil.getParentOfClass(m, Function.class), Method.class);
    // A parameter of a plain function has no super members to inherit from, so no template info is
    // returned.
    if (method == null) return null;
    // The element supplier maps each super method to its parameter of the same name, so
    // inheritance follows parameter names rather than positions. A super member that is not a
    // method gives null.
    return PhpGenericsMemberBaseExtendedWithGenericTypeProvider.<Parameter>doGetSubstitutedTemplateInfo(
      this, m, method, visited,
      member -> member instanceof Method ? ((Method)member).getParameter(m.getName()) : null,
      global);
  }
}
