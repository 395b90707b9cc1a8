/*
 * Declares the PSI view of a PHP array index expression, with lookups of the named elements it
 * refers to locally or globally, and of its type.
 */
package com.jetbrains.php.lang.psi.elements;

import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import java.util.Collection;

/**
 * PSI of PHP: ArrayIndex.
 */
public interface ArrayIndex extends PhpExpression {
  PhpPsiElement getValue();

  Collection<? extends PhpNamedElement> resolveLocal();

  PhpType resolveLocalType();

  Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode);

  Collection<String> getSignatureParts();
}
