/*
 * Builds stubs for lists of class fields and turns them back into PsiElements. The stub keeps no
 * data from the element besides its parent and the CLASS_FIELDS type. createPsi then wraps the
 * stub in a PhpClassFieldsListImpl.
 */
package com.jetbrains.php.lang.psi.stubs.stub_factories

import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubElementFactory
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList
import com.jetbrains.php.lang.psi.elements.impl.PhpClassFieldsListImpl
import com.jetbrains.php.lang.psi.stubs.PhpClassFieldListStubImpl
import com.jetbrains.php.lang.psi.stubs.PhpClassFieldsListStub

class PhpClassFieldsListStubFactory : StubElementFactory<PhpClassFieldsListStub, PhpClassFieldsList> {
  override fun createStub(psi: PhpClassFieldsList, parentStub: StubElement<out PsiElement>?): PhpClassFieldsListStub {
    // The constants-list factory builds this same stub class, so CLASS_FIELDS is the only thing
    // that sets a field list apart from a constant list.
    return PhpClassFieldListStubImpl(parentStub, PhpElementTypes.CLASS_FIELDS)
  }

  override fun createPsi(stub: PhpClassFieldsListStub): PhpClassFieldsList {
    return PhpClassFieldsListImpl(stub)
  }
}
