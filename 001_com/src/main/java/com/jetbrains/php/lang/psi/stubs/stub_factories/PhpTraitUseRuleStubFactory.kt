/*
 * Maps PHP trait use rules between PSI and stub form under TRAIT_USE_RULE: createStub records the
 * rule's name, packed flags, trait names and overridden method FQNs, and createPsi rebuilds a
 * PhpTraitUseRuleImpl from that stub alone.
 */
package com.jetbrains.php.lang.psi.stubs.stub_factories

import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubElementFactory
import com.intellij.util.ArrayUtil
import com.intellij.util.io.StringRef
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule
import com.jetbrains.php.lang.psi.elements.impl.PhpTraitUseRuleImpl
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.stubs.PhpTraitUseRuleStub
import com.jetbrains.php.lang.psi.stubs.PhpTraitUseRuleStubImpl

class PhpTraitUseRuleStubFactory : StubElementFactory<PhpTraitUseRuleStub?, PhpTraitUseRule?> {
  override fun createStub(psi: PhpTraitUseRule, parentStub: StubElement<out PsiElement?>?): PhpTraitUseRuleStub {
    // The type slot is always PhpType.EMPTY instead of anything read from the PSI, and the
    // overridden method FQN collection is copied into a String array for the stub; the parent stub
    // is passed on even if null.
    return PhpTraitUseRuleStubImpl(parentStub, PhpElementTypes.TRAIT_USE_RULE, StringRef.fromString(psi.name), PhpTraitUseRuleStubImpl.packFlags(psi), PhpType.EMPTY, psi.traitNames, ArrayUtil.toStringArray(psi.overriddenMethodFqns))
  }

  override fun createPsi(stub: PhpTraitUseRuleStub): PhpTraitUseRule {
    return PhpTraitUseRuleImpl(stub)
  }
}
