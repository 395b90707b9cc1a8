/*
 * A type declaration in code that can report its doc tag, the class references it names, and
 * whether it is nullable or an intersection. It can also be rewritten in place through update.
 */
package com.jetbrains.php.lang.psi.elements;

import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import java.util.Collection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpTypeDeclaration.
 */
public interface PhpTypeDeclaration extends PhpPsiElement, PhpTypedElement {
  @Nullable PhpDocTag getDocTag();

  @NotNull Collection<ClassReference> getClassReferences();

  boolean isNullable();

  boolean isIntersection();

  void update(@NotNull PhpType type);
}
