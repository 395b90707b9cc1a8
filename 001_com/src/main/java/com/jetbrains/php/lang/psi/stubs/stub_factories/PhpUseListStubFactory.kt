/*
 * Builds stubs for PHP use lists, but only where shouldCreateStub accepts the node, that is where
 * its direct AST parent is a class; createPsi turns such a stub back into a PhpUseListImpl.
 */
package com.jetbrains.php.lang.psi.stubs.stub_factories

import com.intellij.lang.ASTNode
import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubElementFactory
import com.jetbrains.php.lang.parser.PhpStubElementTypes
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.PhpUseList
import com.jetbrains.php.lang.psi.elements.impl.PhpUseListImpl
import com.jetbrains.php.lang.psi.stubs.PhpUseListStub
import com.jetbrains.php.lang.psi.stubs.PhpUseListStubImpl

class PhpUseListStubFactory : StubElementFactory<PhpUseListStub?, PhpUseList?> {
  override fun createStub(psi: PhpUseList, parentStub: StubElement<out PsiElement?>?): PhpUseListStub {
    // The stub holds only its link to the parent, so no field of the use list itself is stored.
    return PhpUseListStubImpl(parentStub)
  }

  /**
   * A use list anywhere else, for example outside a class, gets no stub at all.
   */
  override fun shouldCreateStub(node: ASTNode): Boolean {
    return PhpPsiUtil.isOfType(node.treeParent, PhpStubElementTypes.CLASS)
  }

  override fun createPsi(stub: PhpUseListStub): PhpUseList {
    return PhpUseListImpl(stub)
  }
}
