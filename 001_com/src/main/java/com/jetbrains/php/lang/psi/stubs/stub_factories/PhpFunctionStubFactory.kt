/*
 * Turns PHP function PSI into PhpFunctionStubImpl stubs and back, under the fixed FUNCTION element
 * type. createStub gathers the name, packed flags, documented exceptions, deprecation version and
 * info, and the declared type. It also takes the from/to language-level range, the language-level
 * type map and a custom index map built from the AST. createPsi wraps the stub in FunctionImpl.
 */
package com.jetbrains.php.lang.psi.stubs.stub_factories

import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubElementFactory
import com.intellij.util.io.StringRef
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl
import com.jetbrains.php.lang.psi.elements.impl.PhpNamedElementImpl
import com.jetbrains.php.lang.psi.stubs.PhpFunctionStub
import com.jetbrains.php.lang.psi.stubs.PhpFunctionStubImpl
import com.jetbrains.php.lang.psi.stubs.indexes.PhpCustomFunctionIndex

class PhpFunctionStubFactory: StubElementFactory<PhpFunctionStub, Function> {
  override fun createStub(psi: Function, parentStub: StubElement<out PsiElement?>?): PhpFunctionStub {
    // The casts to FunctionImpl and PhpNamedElementImpl mean that a Function of any other
    // implementation makes createStub throw ClassCastException.
    return PhpFunctionStubImpl(parentStub, PhpElementTypes.FUNCTION,
                               StringRef.fromString(psi.name), PhpFunctionStubImpl.packFlags(psi), psi.getDocExceptions(),
                               StringRef.fromString(PhpNamedElementImpl.getDeprecatedSinceVersion(psi)),
                               psi.getDeclaredType(), (psi as FunctionImpl).deprecationInfo,
                               StringRef.fromString(psi.availableInLanguageLevelFrom),
                               StringRef.fromString(psi.availableInLanguageLevelTo),
                               ParameterImpl.getLanguageLevelTypeMap(psi as PhpNamedElementImpl<*>),
                               PhpCustomFunctionIndex.getCustomIndexMapFromAST(psi))
  }

  override fun createPsi(stub: PhpFunctionStub): Function {
    return FunctionImpl(stub)
  }
}
