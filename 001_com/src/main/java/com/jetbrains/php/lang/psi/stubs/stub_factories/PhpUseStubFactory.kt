/*
 * Maps PHP use declarations between PSI and stub form under the USE element type, storing name,
 * FQN, alias and whether a doc comment is present. shouldCreateStub filters nodes first, so only
 * named, non-trait imports are stubbed and createPsi only ever sees those.
 */
package com.jetbrains.php.lang.psi.stubs.stub_factories

import com.intellij.lang.ASTNode
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubElementFactory
import com.intellij.util.io.StringRef
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.PhpUse
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl
import com.jetbrains.php.lang.psi.stubs.PhpNamedStubBase
import com.jetbrains.php.lang.psi.stubs.PhpUseStub
import com.jetbrains.php.lang.psi.stubs.PhpUseStubImpl

class PhpUseStubFactory : StubElementFactory<PhpUseStub?, PhpUse?> {
  override fun createStub(psi: PhpUse, parentStub: StubElement<out PsiElement?>?): PhpUseStub {
    // Name, FQN and alias are each wrapped as StringRef, and the last argument packs the doc
    // comment presence flag from the PSI.
    return PhpUseStubImpl(parentStub, PhpElementTypes.USE, StringRef.fromString(psi.name), StringRef.fromString(psi.fqn), StringRef.fromString(psi.aliasName), PhpNamedStubBase.packDocCommentPresence(psi))
  }

  override fun createPsi(stub: PhpUseStub): PhpUse {
    return PhpUseImpl(stub)
  }

  override fun shouldCreateStub(node: ASTNode): Boolean {
    // The node is expected to hold a PhpUse; the assert only fires when JVM assertions are
    // enabled, otherwise psi!! throws on a wrong PSI type.
    val psi: PhpUse? = node.psi as? PhpUse
    assert(psi != null)

    // Trait usage imports are not indexed
    return !StringUtil.isEmpty(psi!!.name) && !psi.isTraitImport
  }
}
