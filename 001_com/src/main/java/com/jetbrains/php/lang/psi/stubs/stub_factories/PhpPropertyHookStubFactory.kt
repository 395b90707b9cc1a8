/*
 * Maps PHP property hooks between PSI and stub form under the PROPERTY_HOOK element type:
 * createStub captures the hook's name, packed flags, declared type and hook kind, and createPsi
 * wraps a stored stub back into a PhpPropertyHookImpl.
 */
package com.jetbrains.php.lang.psi.stubs.stub_factories

import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubElementFactory
import com.intellij.util.io.StringRef
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook
import com.jetbrains.php.lang.psi.elements.impl.PhpPropertyHookImpl
import com.jetbrains.php.lang.psi.stubs.PhpPropertyHookImplStub
import com.jetbrains.php.lang.psi.stubs.PhpPropertyHookStub

class PhpPropertyHookStubFactory : StubElementFactory<PhpPropertyHookStub?, PhpPropertyHook?> {
  override fun createStub(psi: PhpPropertyHook, parentStub: StubElement<out PsiElement?>?): PhpPropertyHookStub {
    // The parent stub is forced non-null, so a hook is only stubbed under an existing parent and a
    // null parent throws; the flags come from PhpPropertyHookImplStub.packFlags applied to the
    // same PSI.
    return PhpPropertyHookImplStub(parentStub!!, PhpElementTypes.PROPERTY_HOOK, StringRef.fromString(psi.name), PhpPropertyHookImplStub.packFlags(psi), psi.getDeclaredType(), psi.hookType)
  }

  override fun createPsi(stub: PhpPropertyHookStub): PhpPropertyHook {
    return PhpPropertyHookImpl(stub, PhpElementTypes.PROPERTY_HOOK)
  }
}
