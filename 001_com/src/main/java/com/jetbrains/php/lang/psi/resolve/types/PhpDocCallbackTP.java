/*
 * Produces deferred callable types: sign prefixes a name with "#" and this provider's key, getType
 * infers nothing, and complete looks the name up as an FQN in PhpIndex. It yields CALLABLE only
 * when no element with that FQN exists, otherwise null.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDocCallbackTP implements PhpTypeProvider4 {

  private static final char KEY = 0x8409;

  @Override
  public char getKey() {
    return KEY;
  }

  @Override
  public @Nullable PhpType getType(PsiElement expression) {
    return null;
  }

  @Override
  public @Nullable PhpType complete(String className, Project project) {
    // substring(2) drops the "#" and key character added by sign.
    Collection<? extends PhpNamedElement> classes = getBySignature(className.substring(2), new HashSet<>(), 0, project);
    return classes.isEmpty() ? PhpType.CALLABLE : null;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    return PhpIndex.getInstance(project).getAnyByFQN(expression);
  }

  public static String sign(@NotNull String signature) {
    return "#" + KEY + signature;
  }
}
