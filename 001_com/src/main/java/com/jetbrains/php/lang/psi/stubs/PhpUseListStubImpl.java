/*
 * Stub for a PHP use list. It records only its parent, always takes the USE_LIST element type, and
 * carries no data of its own.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.elements.PhpUseList;

import org.jetbrains.annotations.Nullable;

public class PhpUseListStubImpl extends PhpStubBase<PhpUseList> implements PhpUseListStub {
  public PhpUseListStubImpl(@Nullable StubElement parent) {
    super(parent, PhpStubElementTypes.USE_LIST);
  }
}
