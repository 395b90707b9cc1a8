/*
 * Completes a signature by resolving its inner type and replacing each parametrised int, such as
 * an int range, with plain \int. It builds no types from PSI and resolves no elements.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Generalises parametrised int types (such as int ranges) to plain int.
 */
public final class PhpGeneraliseIntRangeTypeProvider implements PhpTypeProvider4 {
  public static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('\u5555');

  @Override
  public char getKey() {
    return KEY.getKey();
  }

  @Override
  @Nullable
  public PhpType getType(PsiElement e) {
    return null;
  }

  @Override
  public @Nullable PhpType complete(String signature, Project project) {
    // The first two characters are the key sign. A type is collapsed only when removing its
    // parameters leaves exactly \int, so other parametrised types pass through unchanged.
    return PhpType.global(project, signature.substring(2))
                  .map(t -> "\\int".equals(PhpType.removeParametrisedType(t)) ? "\\int" : t);
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String s, Set<String> visited, int depth, Project project) {
    return null;
  }

  public static String signUnresolved(@NotNull String type) {
    // Types that are already resolved are returned as they are; only unresolved ones are wrapped
    // with KEY.
    return PhpType.isUnresolved(type) ? KEY.sign(type) : type;
  }
}
