package com.jetbrains.php.lang.psi.elements;

import java.util.Collection;

/**
 * PSI of PHP: Method.
 */
public interface Method extends Function, PhpClassMember {
  PhpModifier.Access getAccess();

  MethodType getMethodType(boolean allowAmbiguity);

  boolean isStatic();

  Collection<String> getDocExceptions();

  enum MethodType {
    REGULAR_METHOD, CONSTRUCTOR, PROPERTY_HOOK, UNDEFINED
  }
}
