/*
 * Creates stubs for class fields and class constants, which share the Field interface and one stub
 * class. createStub collects the name, default value text, packed flags, deprecation version and
 * info, declared type and a language-level type map. getElementType branches on psi.isConstant,
 * and createPsi branches on stub.isConstant. A constant is therefore stored as CLASS_CONST and
 * comes back as ClassConstImpl, while any other field uses CLASS_FIELD and FieldImpl.
 */
package com.jetbrains.php.lang.psi.stubs.stub_factories

import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubElementFactory
import com.intellij.psi.tree.IElementType
import com.intellij.util.io.StringRef
import com.jetbrains.php.lang.parser.PhpStubElementTypes
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner
import com.jetbrains.php.lang.psi.elements.impl.ClassConstImpl
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl
import com.jetbrains.php.lang.psi.elements.impl.PhpNamedElementImpl
import com.jetbrains.php.lang.psi.stubs.PhpFieldStub
import com.jetbrains.php.lang.psi.stubs.PhpFieldStubImpl

class PhpFieldStubFactory: StubElementFactory<PhpFieldStub, Field> {
  override fun createStub(psi: Field, parentStub: StubElement<out PsiElement?>?): PhpFieldStub {
    val elementType = getElementType(psi)
    val name = StringRef.fromString(psi.name)
    val defaultValuePresentation = StringRef.fromString(psi.defaultValuePresentation)
    val flags = PhpFieldStubImpl.packFlags(psi)
    val deprecated = StringRef.fromString(PhpNamedElementImpl.getDeprecatedSinceVersion(psi))
    val declaredType = psi.getDeclaredType()
    // Both safe casts pass null when the field is not a PhpDeprecationAttributeOwner or not a
    // FieldImpl, instead of throwing.
    return PhpFieldStubImpl(parentStub, elementType, name, defaultValuePresentation,
                            flags, deprecated,
                            declaredType, (psi as? PhpDeprecationAttributeOwner)?.getDeprecationInfo(),
                            ParameterImpl.getLanguageLevelTypeMap(psi as? FieldImpl))
  }

  override fun createPsi(stub: PhpFieldStub): Field {
    // For the round trip to pick the same class, the constant flag read from the stub must agree
    // with psi.isConstant as getElementType saw it.
    if (stub.isConstant) {
      return ClassConstImpl(stub, PhpStubElementTypes.CLASS_CONST)
    }
    else return FieldImpl(stub, PhpStubElementTypes.CLASS_FIELD)
  }

  private fun getElementType(psi: Field): IElementType {
    return if (psi.isConstant) PhpStubElementTypes.CLASS_CONST else PhpStubElementTypes.CLASS_FIELD
  }
}
