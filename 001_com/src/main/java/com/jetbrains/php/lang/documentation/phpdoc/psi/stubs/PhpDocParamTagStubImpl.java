/*
 * Stub for a PhpDoc parameter tag that adds an optional variable name to the tag name and value
 * kept by the general tag stub.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.io.StringRef;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocParamTagStubImpl extends PhpDocTagStubImpl {

  /**
   * Null when the tag had no variable name.
   */
  @Nullable private final StringRef myVarName;

  public PhpDocParamTagStubImpl(final StubElement parent, @NotNull final IElementType elementType, @NotNull StringRef name,
      @Nullable StringRef value, @Nullable StringRef varName) {
    super(parent, elementType, name, value);
    myVarName = varName;
  }

  @Nullable
  public String getVarName() {
    // Unlike getValue in the base stub, the string is not nullized, so a stored empty name is
    // returned as empty rather than null.
    return myVarName != null ? myVarName.getString() : null;
  }
}
