/*
 * Converts class methods to PhpMethodStubImpl stubs under the CLASS_METHOD element type, and turns
 * stubs back into MethodImpl. The data it collects matches the function factory. That is the name,
 * packed flags, documented exceptions, deprecation version and info, and declared type. It adds
 * language-level bounds, the type map and an AST-derived custom index map.
 */
package com.jetbrains.php.lang.psi.stubs.stub_factories

import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubElementFactory
import com.intellij.util.io.StringRef
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.impl.MethodImpl
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl
import com.jetbrains.php.lang.psi.elements.impl.PhpNamedElementImpl
import com.jetbrains.php.lang.psi.stubs.PhpMethodStub
import com.jetbrains.php.lang.psi.stubs.PhpMethodStubImpl
import com.jetbrains.php.lang.psi.stubs.indexes.PhpCustomFunctionIndex

class PhpMethodStubFactory: StubElementFactory<PhpMethodStub, Method> {
  override fun createStub(psi: Method, parentStub: StubElement<out PsiElement?>?): PhpMethodStub {
    // psi is cast to MethodImpl and to PhpNamedElementImpl, so a Method of another implementation
    // makes createStub throw ClassCastException.
    return PhpMethodStubImpl(parentStub, PhpElementTypes.CLASS_METHOD,
                             StringRef.fromString(psi.name), PhpMethodStubImpl.packFlags(psi), psi.docExceptions,
                             StringRef.fromString(PhpNamedElementImpl.getDeprecatedSinceVersion(psi)),
                             psi.declaredType,
                             (psi as MethodImpl).deprecationInfo,
                             StringRef.fromString(psi.availableInLanguageLevelFrom),
                             StringRef.fromString(psi.availableInLanguageLevelTo),
                             ParameterImpl.getLanguageLevelTypeMap(psi as PhpNamedElementImpl<*>),
                             PhpCustomFunctionIndex.getCustomIndexMapFromAST(psi))
  }

  override fun createPsi(stub: PhpMethodStub): Method {
    return MethodImpl(stub)
  }
}
