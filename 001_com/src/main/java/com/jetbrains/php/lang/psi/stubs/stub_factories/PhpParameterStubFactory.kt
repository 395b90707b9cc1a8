/*
 * Builds parameter stubs and rebuilds parameter PSI, splitting on whether the parameter is a
 * promoted constructor field. getElementType and createPsi both branch on isPromotedField. A
 * promoted parameter gets PROMOTED_FIELD_PARAMETER and PhpPromotedFieldParameterImpl, and any
 * other gets NOT_PROMOTED_PARAMETER and ParameterImpl. The flag is also passed into the stub
 * explicitly, so createPsi can read it back.
 */
package com.jetbrains.php.lang.psi.stubs.stub_factories

import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubElementFactory
import com.intellij.psi.tree.IElementType
import com.intellij.util.io.StringRef
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.Parameter
import com.jetbrains.php.lang.psi.elements.PhpModifier
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl
import com.jetbrains.php.lang.psi.elements.impl.PhpNamedElementImpl
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl
import com.jetbrains.php.lang.psi.stubs.PhpParameterStub
import com.jetbrains.php.lang.psi.stubs.PhpParameterStubImpl

class PhpParameterStubFactory: StubElementFactory<PhpParameterStub, Parameter> {
  override fun createStub(psi: Parameter, parentStub: StubElement<out PsiElement?>?): PhpParameterStub {
    val elementType = getElementType(psi)
    // The access level is stored as its position in PhpModifier.Access.entries, so the stored
    // number depends on that enum's order. indexOf gives -1 when promotedFieldAccess is not in the
    // list, null included. The cast to ParameterImpl makes other Parameter implementations throw,
    // and the declared type is kept with primitive types not transformed.
    return PhpParameterStubImpl(parentStub, elementType,
                                StringRef.fromString(psi.name),
                                PhpParameterStubImpl.packFlags(psi),
                                StringRef.fromString(psi.defaultValuePresentation),
                                (psi as ParameterImpl).declaredTypeWithPrimitiveTypesNotTransformed,
                                psi.defaultValueType,
                                psi.isPromotedField,
                                PhpModifier.Access.entries.indexOf(psi.promotedFieldAccess),
                                psi.deprecationInfo,
                                StringRef.fromString(psi.availableInLanguageLevelFrom),
                                StringRef.fromString(psi.availableInLanguageLevelTo),
                                ParameterImpl.getLanguageLevelTypeMap(psi as PhpNamedElementImpl<*>),
                                psi.isComputableCompileTimeDefaultValue)
  }

  private fun getElementType(psi: Parameter): IElementType {
    return if (psi.isPromotedField) PhpElementTypes.PROMOTED_FIELD_PARAMETER else PhpElementTypes.NOT_PROMOTED_PARAMETER
  }

  /**
   * The stub's isPromotedField picks the class, so it must match what getElementType chose when
   * the stub was created.
   */
  override fun createPsi(stub: PhpParameterStub): Parameter {
    return if (stub.isPromotedField) PhpPromotedFieldParameterImpl(stub) else ParameterImpl(stub)
  }
}
