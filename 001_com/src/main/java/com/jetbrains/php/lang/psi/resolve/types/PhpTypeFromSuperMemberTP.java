/*
 * Resolves a signature to the members that a method or parameter overrides, using the helpers in
 * PhpDocTypeFromSuperMemberTP. getType and complete always return null, so only getBySignature
 * does any work. Methods map to their super methods and parameters to the matching super
 * parameters.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * signature type provider resolving the super members of methods and parameters
 */
public final class PhpTypeFromSuperMemberTP implements PhpTypeProvider4 {

  /**
   * Private, unlike the public keys of the other providers here.
   */
  private static final char KEY = '\u042d';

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

  @NotNull
  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    // A HashSet, so a super member reached from several resolved elements appears once and the
    // order is not kept.
    final Collection<PhpNamedElement> superMembers = new HashSet<>();
    for (PhpNamedElement element : PhpIndex.getInstance(project).getBySignature(expression)) {
      if (element instanceof Method) {
        PhpDocTypeFromSuperMemberTP.superMethods((Method)element).forEach(superMembers::add);
      }
      else if (element instanceof Parameter) {
        // The parameter case also passes the original signature to the helper.
        PhpDocTypeFromSuperMemberTP.superParameters(element, expression).forEach(superMembers::add);
      }
    }
    // Elements that are neither methods nor parameters contribute nothing, so the result may be
    // empty.
    return superMembers;
  }
}
