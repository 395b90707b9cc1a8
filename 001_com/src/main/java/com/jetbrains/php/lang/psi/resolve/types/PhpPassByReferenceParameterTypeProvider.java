/*
 * Provides a type provider under KEY whose getType and complete always return null. Its only
 * lookup is getBySignature, which resolves a signature through PhpIndex and keeps only parameters
 * declared pass-by-reference. sign builds the signature form that carries this provider's key.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class PhpPassByReferenceParameterTypeProvider implements PhpTypeProvider4 {

  public static final char KEY = 0x4801;

  @Override
  public char getKey() {
    return KEY;
  }

  @Nullable
  @Override
  public PhpType getType(PsiElement e) {
    return null;
  }

  @Nullable
  @Override
  public PhpType complete(String expression, Project project) {
    return null;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    Collection<? extends PhpNamedElement> parameters = PhpIndex.getInstance(project).getBySignature(expression, visited, depth);
    // Elements that are not Parameter instances, and parameters not passed by reference, are
    // removed.
    return ContainerUtil.filter(parameters, element -> (element instanceof Parameter) && ((Parameter)element).isPassByRef());
  }

  public static PhpType sign(String s) {
    // The result holds a single entry made of "#", the key character, then the given string.
    return new PhpType().add("#" + KEY + s);
  }
}
