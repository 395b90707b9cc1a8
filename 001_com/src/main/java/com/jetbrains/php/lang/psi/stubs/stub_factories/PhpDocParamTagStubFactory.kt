/*
 * Makes param tags store their variable name on top of what a doc tag holds. The base factory is
 * built with the phpDocParam type, and createStub is overridden to build a PhpDocParamTagStubImpl.
 */
package com.jetbrains.php.lang.psi.stubs.stub_factories

import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.util.io.StringRef
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocParamTagStubImpl
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag

class PhpDocParamTagStubFactory : PhpDocTagStubFactory(PhpDocElementTypes.phpDocParam) {
  override fun createStub(psi: PhpDocTag, parentStub: StubElement<out PsiElement>?): PhpDocTagStub {
    // The custom value and the variable name may be null, so both go through fromNullableString.
    // The cast means every element passed here must be a PhpDocParamTag.
    return PhpDocParamTagStubImpl(
      parentStub, PhpDocElementTypes.phpDocParam, StringRef.fromString(psi.getName()),
      StringRef.fromNullableString(getCustomValueToSaveIntoStubs(psi)), StringRef.fromNullableString((psi as PhpDocParamTag).getVarName())
    )
  }
}
