/*
 * A named PHP element with modifiers that can report the class containing it, or null.
 */
package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpClassMember.
 */
public interface PhpClassMember extends PhpNamedElement, PhpElementWithModifier {
  @Nullable PhpClass getContainingClass();
}
