package com.jetbrains.php.lang.psi.resolve.types;

/**
 * A type key given by its char.
 */
public class PhpCharTypeKey extends PhpCharBasedTypeKey {
  private final char myKey;

  public PhpCharTypeKey(char key) {
    // Two instances with the same char are equal through PhpCharBasedTypeKey.
    myKey = key;
  }

  @Override
  public char getKey() {
    return myKey;
  }
}
