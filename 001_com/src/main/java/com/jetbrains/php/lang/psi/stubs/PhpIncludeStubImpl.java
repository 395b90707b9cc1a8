/*
 * Stub for a PHP include expression that records only the included file name, as given by the
 * caller, next to the parent and element type kept by PhpStubBase.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.psi.elements.Include;

import org.jetbrains.annotations.NotNull;

public class PhpIncludeStubImpl extends PhpStubBase<Include> implements PhpIncludeStub {
  private final String myFileName;

  public PhpIncludeStubImpl(StubElement parent, final @NotNull IElementType elementType, String fileName) {
    super(parent, elementType);
    myFileName = fileName;
  }

  @Override
  public String getFileName() {
    return myFileName;
  }
}
