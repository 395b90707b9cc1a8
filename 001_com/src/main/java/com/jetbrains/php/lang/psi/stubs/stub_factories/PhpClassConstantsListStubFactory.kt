/*
 * Builds stubs for lists of class constants and turns them back into PsiElements. The stub records
 * nothing from the PSI. It carries only its parent and the CLASS_CONSTANTS element type, and
 * createPsi wraps it in a PhpClassConstantsListImpl.
 */
package com.jetbrains.php.lang.psi.stubs.stub_factories

import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubElementFactory
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList
import com.jetbrains.php.lang.psi.elements.impl.PhpClassConstantsListImpl
import com.jetbrains.php.lang.psi.stubs.PhpClassFieldListStubImpl
import com.jetbrains.php.lang.psi.stubs.PhpClassFieldsListStub

class PhpClassConstantsListStubFactory : StubElementFactory<PhpClassFieldsListStub, PhpClassFieldsList> {
  override fun createStub(psi: PhpClassFieldsList, parentStub: StubElement<out PsiElement>?): PhpClassFieldsListStub {
    // The field-list factory builds this same stub class, and the element type is the only thing
    // that tells the two apart. Passing the wrong type would bring the list back as the wrong PSI
    // kind.
    return PhpClassFieldListStubImpl(parentStub, PhpElementTypes.CLASS_CONSTANTS)
  }

  override fun createPsi(stub: PhpClassFieldsListStub): PhpClassFieldsList {
    return PhpClassConstantsListImpl(stub)
  }
}
