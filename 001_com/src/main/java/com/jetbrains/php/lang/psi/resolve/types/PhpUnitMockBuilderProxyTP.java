/*
 * Resolves mock-builder signatures to elements by redirecting them to the getMockBuilder method of
 * the same receiver. It infers no types itself, since getType and complete always return null.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class PhpUnitMockBuilderProxyTP implements PhpTypeProvider4 {
  public static final PhpCharBasedTypeKey BUILDER_TYPE_KEY = new PhpCharTypeKey('b');

  @Override
  public char getKey() {
    return BUILDER_TYPE_KEY.getKey();
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    return null;
  }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    return null;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression,
                                                              final Set<String> visited,
                                                              final int depth,
                                                              final Project project) {

    // The part after the last '.' is replaced, so X.foo is looked up as X.getMockBuilder, signed
    // as a class and then a method reference, reusing the caller's visited set and depth. The
    // expression must contain a '.', because substring(0, -1) throws.
    final int dot = expression.lastIndexOf('.');
    return PhpIndex.getInstance(project)
      .getBySignature(PhpTypeSignatureKey.METHOD.sign(PhpTypeSignatureKey.CLASS.sign(expression.substring(0, dot) + ".getMockBuilder")),
                      visited,
                      depth);
  }
}
