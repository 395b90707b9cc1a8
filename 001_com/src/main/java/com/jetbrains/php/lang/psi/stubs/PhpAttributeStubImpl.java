/*
 * Stub for a PHP attribute that keeps the attribute's fully qualified name and its argument list,
 * so they can be read back from the stub.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class PhpAttributeStubImpl extends PhpStubBase<PhpAttribute> implements PhpAttributeStub {
  /**
   * May be null; getFQN turns a null reference into an empty string rather than returning null.
   */
  @Nullable private final StringRef myFQN;
  private final List<PhpAttribute.PhpAttributeArgument> myArguments;

  public PhpAttributeStubImpl(@Nullable StubElement parent,
                              IElementType elementType,
                              @Nullable StringRef fqn,
                              List<PhpAttribute.PhpAttributeArgument> arguments) {
    super(parent, elementType);
    myFQN = fqn;
    // The list is stored as given, and getArguments hands back that same reference.
    myArguments = arguments;
  }

  @Override
  @Nullable
  public String getFQN() {
    return myFQN != null ? myFQN.toString() : "";
  }

  @Override
  public List<PhpAttribute.PhpAttributeArgument> getArguments() {
    return myArguments;
  }
}
