/*
 * Type key identified by a single char, which fixes its equality, hash and text, so subclasses
 * only supply getKey.
 */
package com.jetbrains.php.lang.psi.resolve.types;

/**
 * A type key that is one char.
 */
public abstract class PhpCharBasedTypeKey implements PhpTypeKey {
  @Override
  public boolean equals(Object o) {
    // Equal to any PhpTypeKey with the same char, whatever that key's class, which keeps equals
    // consistent with hashCode.
    return o instanceof PhpTypeKey && ((PhpTypeKey)o).getKey() == getKey();
  }

  @Override
  public int hashCode() {
    return getKey();
  }

  @Override
  public String toString() {
    return "#" + getKey();
  }
}
