/*
 * Enumerates the key chars whose signatures the index resolves itself; each constant signs data as
 * '#', its char, then the data. getSignature builds signatures for classes, methods, functions,
 * fields, class constants and constants, nesting the class signature inside member signatures.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The keys of the signatures that the index resolves itself (see PhpIndexImpl.getBySignature).
 */
public enum PhpTypeSignatureKey implements PhpTypeKey {
  CLASS('C'),
  SELF_CLASS('c'),
  POLYMORPHIC_CLASS('s'),
  SELF_CLASS_IN_TRAIT('t'),
  PARENT('p'),
  METHOD('M'),
  FUNCTION('F'),
  FIELD('P'),
  CONSTANT('D'),
  CLASS_CONSTANT('K'),
  VARIABLE('V'),
  PARAMETER('Q'),
  ARRAY_ELEMENT('E'),
  SUPER_MEMBER('S'),
  DOC_OF_SUPER_MEMBER('U');

  private final char myKey;

  PhpTypeSignatureKey(char key) {
    myKey = key;
  }

  @Override
  public char getKey() {
    return myKey;
  }

  /** The signature that getBySignature resolves back to the element, or null for other elements. */
  public static @Nullable String getSignature(@NotNull PhpNamedElement element) {
    if (element instanceof PhpClass) return CLASS.sign(element.getFQN());
    if (element instanceof Method) {
      PhpClass containingClass = ((Method)element).getContainingClass();
      // A class with FQN \A and method foo gives "#M#C\A.foo"; a method with no containing class
      // gets null.
      return containingClass == null ? null : METHOD.sign(CLASS.sign(containingClass.getFQN()) + "." + element.getName());
    }
    if (element instanceof Function) return FUNCTION.sign(element.getFQN());
    if (element instanceof Field) {
      PhpClass containingClass = ((Field)element).getContainingClass();
      if (containingClass == null) return null;
      // Class constants are signed with K instead of P, with the member part built as for methods.
      return (((Field)element).isConstant() ? CLASS_CONSTANT : FIELD).sign(CLASS.sign(containingClass.getFQN()) + "." + element.getName());
    }
    if (element instanceof Constant) return CONSTANT.sign(element.getFQN());
    // Any other kind of named element has no signature here.
    return null;
  }
}
