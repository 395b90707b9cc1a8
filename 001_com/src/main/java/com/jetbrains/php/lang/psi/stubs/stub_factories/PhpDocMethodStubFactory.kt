/*
 * Turns a method declared in PHPDoc into a stub and back again. createStub stores the method's
 * name and type, plus the flags that PhpDocMethodStubImpl.packFlags derives from the element,
 * under the phpDocMethod type. createPsi rebuilds a PhpDocMethodImpl from the stub.
 */
package com.jetbrains.php.lang.psi.stubs.stub_factories

import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubElementFactory
import com.intellij.util.io.StringRef
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocMethodImpl
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocMethodStub
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocMethodStubImpl

class PhpDocMethodStubFactory : StubElementFactory<PhpDocMethodStub, PhpDocMethod> {
  override fun createStub(psi: PhpDocMethod, parentStub: StubElement<out PsiElement>?): PhpDocMethodStub {
    // The flags are packed from the PSI at this point, so whatever packFlags leaves out cannot be
    // recovered from the stub later.
    return PhpDocMethodStubImpl(parentStub, PhpDocElementTypes.phpDocMethod, StringRef.fromString(psi.getName()), psi.getType(),
                        PhpDocMethodStubImpl.packFlags(psi))
  }

  override fun createPsi(stub: PhpDocMethodStub): PhpDocMethod {
    return PhpDocMethodImpl(stub)
  }
}
