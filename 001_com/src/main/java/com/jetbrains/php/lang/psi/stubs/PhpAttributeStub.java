/*
 * Stub view of a PHP attribute, giving its FQN as a string and its arguments as a list.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import java.util.List;

/**
 * The stub of an attribute.
 */
public interface PhpAttributeStub extends StubElement<PhpAttribute> {
  String getFQN();

  List<PhpAttribute.PhpAttributeArgument> getArguments();

}
