package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharBasedTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider4;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * The key of generic type signatures: a type written with templates in it (array{class: T}) signed so the
 * generic providers substitute the templates by what a call gives. The substitution is theirs; a signature
 * of this key that none substituted stays unresolved.
 */
public final class PhpGenericTypeProvider implements PhpTypeProvider4 {
  /**
   * Shared by the generic providers that sign templated types; its char must not be the key of any
   * other provider.
   */
  public static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('\u2A0F');

  @Override
  public char getKey() {
    return KEY.getKey();
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    // Gives no type of its own; signatures of this key are made by the other generic providers.
    return null;
  }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    // Null: a signature that no generic provider substituted completes to nothing.
    return null;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    // Names no elements, so an unsubstituted signature resolves to none.
    return Collections.emptyList();
  }
}
