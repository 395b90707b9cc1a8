/*
 * Creates namespace stubs and rebuilds PhpNamespaceImpl from them. createStub stores the namespace
 * name, its parent namespace name and a packed flag for whether a doc comment is present.
 */
package com.jetbrains.php.lang.psi.stubs.stub_factories

import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubElementFactory
import com.intellij.util.io.StringRef
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.PhpNamespace
import com.jetbrains.php.lang.psi.elements.impl.PhpNamespaceImpl
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.stubs.PhpNamedStubBase
import com.jetbrains.php.lang.psi.stubs.PhpNamespaceStub
import com.jetbrains.php.lang.psi.stubs.PhpNamespaceStubImpl

class PhpNamespaceStubFactory: StubElementFactory<PhpNamespaceStub, PhpNamespace> {
  override fun createStub(psi: PhpNamespace, parentStub: StubElement<out PsiElement?>?): PhpNamespaceStub {
    // The type slot always gets PhpType.EMPTY; no type information from the PSI is kept.
    return PhpNamespaceStubImpl(parentStub, PhpElementTypes.NAMESPACE,
                                StringRef.fromString(psi.name), PhpType.EMPTY,
                                StringRef.fromString(psi.getParentNamespaceName()), PhpNamedStubBase.packDocCommentPresence(psi))
  }

  override fun createPsi(stub: PhpNamespaceStub): PhpNamespace {
    return PhpNamespaceImpl(stub)
  }
}
