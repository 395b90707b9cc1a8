/*
 * Turns a PHP attribute into a stub and back again. createStub stores the attribute's qualified
 * name and its arguments under the ATTRIBUTE element type. createPsi wraps a stub read back from
 * the index in a PhpAttributeImpl.
 */
package com.jetbrains.php.lang.psi.stubs.stub_factories

import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubElementFactory
import com.intellij.util.io.StringRef
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.PhpAttribute
import com.jetbrains.php.lang.psi.elements.impl.PhpAttributeImpl
import com.jetbrains.php.lang.psi.stubs.PhpAttributeStub
import com.jetbrains.php.lang.psi.stubs.PhpAttributeStubImpl

class PhpAttributeStubFactory : StubElementFactory<PhpAttributeStub, PhpAttribute> {
  override fun createPsi(stub: PhpAttributeStub): PhpAttribute {
    return PhpAttributeImpl(stub)
  }

  override fun createStub(psi: PhpAttribute, parentStub: StubElement<out PsiElement>?): PhpAttributeStub {
    return PhpAttributeStubImpl(
      parentStub, 
      PhpElementTypes.ATTRIBUTE,
      StringRef.fromNullableString(psi.fqn), 
      psi.arguments
    )
  }
}
