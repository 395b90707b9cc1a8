/*
 * Provider keyed 'o' that never creates types from elements. complete drops the first two
 * characters of a signature, resolves the remainder globally and filters out unknown types, while
 * getBySignature defers to the project index.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class PhpOptionalCompletionTP implements PhpTypeProvider4 {
  private static final char KEY = 'o';
  /**
   * TYPE_KEY exposes the same 'o' character as a PhpTypeKey for other code.
   */
  public static final PhpTypeKey TYPE_KEY = new PhpCharTypeKey(KEY);

  @Override
  public char getKey() {
    return KEY;
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    return null;
  }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    // Unknown parts are removed after global resolution, so only resolved types remain.
    return new PhpType().add(expression.substring(2)).global(project).filterUnknown();
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    return PhpIndex.getInstance(project).getBySignature(expression);
  }
}
