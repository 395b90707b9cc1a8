package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;

/**
 * The stub of an attribute.
 */
public interface PhpAttributeStub extends StubElement<PhpAttribute> {
  String getFQN();

}
