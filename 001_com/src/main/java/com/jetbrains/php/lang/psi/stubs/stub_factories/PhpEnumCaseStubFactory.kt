/*
 * Builds stubs for PHP enum cases and turns them back into PSI. createStub records the case's
 * name, type and default value descriptor, and createPsi wraps a stub in PhpEnumCaseImpl.
 */
package com.jetbrains.php.lang.psi.stubs.stub_factories

import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubElementFactory
import com.intellij.util.io.StringRef
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.PhpEnumCase
import com.jetbrains.php.lang.psi.elements.impl.PhpEnumCaseImpl
import com.jetbrains.php.lang.psi.stubs.PhpEnumCaseStub
import com.jetbrains.php.lang.psi.stubs.PhpEnumCaseStubImpl

class PhpEnumCaseStubFactory: StubElementFactory<PhpEnumCaseStub, PhpEnumCase> {
  override fun createStub(psi: PhpEnumCase, parentStub: StubElement<out PsiElement?>?): PhpEnumCaseStub {
    // The element type is always ENUM_CASE, whatever PSI is passed in.
    return PhpEnumCaseStubImpl(parentStub, PhpElementTypes.ENUM_CASE,
                              StringRef.fromString(psi.name), psi.type,
                              psi.defaultValueDescriptor)
  }

  override fun createPsi(stub: PhpEnumCaseStub): PhpEnumCase {
    return PhpEnumCaseImpl(stub)
  }
}
