/*
 * Produces stubs for include expressions and rebuilds IncludeImpl from them.
 */
package com.jetbrains.php.lang.psi.stubs.stub_factories

import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubElementFactory
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.Include
import com.jetbrains.php.lang.psi.elements.impl.IncludeImpl
import com.jetbrains.php.lang.psi.stubs.PhpIncludeStub
import com.jetbrains.php.lang.psi.stubs.PhpIncludeStubImpl

class PhpIncludeStubFactory: StubElementFactory<PhpIncludeStub, Include> {
  override fun createStub(psi: Include, parentStub: StubElement<out PsiElement?>?): PhpIncludeStub {
    // Nothing is read from the PSI. Every include gets the same INCLUDE_EXPRESSION stub with null
    // as the last argument, so two includes under the same parent carry identical data here.
    return PhpIncludeStubImpl(parentStub, PhpElementTypes.INCLUDE_EXPRESSION, null)
  }

  override fun createPsi(stub: PhpIncludeStub): Include {
    return IncludeImpl(stub)
  }
}
