/*
 * Key-type provider that passes through the array's own key signatures and generic types and
 * resolves its packed signature by stripping the prefix; it offers no element lookup.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class PhpArrayKeyProvider implements PhpKeyTypeProvider{
  @Override
  public char getKey() {
    return '\u3232';
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth,
                                                                  Project project) {
    return null;
  }

  @Override
  public @NotNull PhpType getType(PsiElement array) {
    // Keeps only signatures that carry this provider's own marker character after '#' or that have
    // generic parts; everything else is removed from the array's type.
    return new PhpType()
      .add(array)
      .filterOut(s -> !isNativeArrayKeyProvider(s) && !PhpType.hasParameterizedPart(s), true);
  }

  private static boolean isNativeArrayKeyProvider(String s) {
    return StringUtil.startsWithChar(s, '#') && s.charAt(1) == '\u3232';
  }
  @Override
  public @NotNull PhpType complete(String expression, Project project) {
    // The expression is this provider's marker plus a payload, so removing the first two
    // characters yields the underlying type.
    return new PhpType().add(expression.substring(2));
  }
}
