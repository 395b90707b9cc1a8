/*
 * Shared stub creation for the two constant kinds. createStub stores the name, namespace, value
 * presentation, deprecated-since version, packed flags and a locally evaluated value. Each
 * subclass supplies its element type and its createPsi.
 */
package com.jetbrains.php.lang.psi.stubs.stub_factories

import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubElementFactory
import com.intellij.psi.tree.IElementType
import com.intellij.util.io.StringRef
import com.jetbrains.php.lang.psi.elements.Constant
import com.jetbrains.php.lang.psi.elements.impl.PhpFilePathUtils
import com.jetbrains.php.lang.psi.elements.impl.PhpNamedElementImpl
import com.jetbrains.php.lang.psi.stubs.PhpConstantStub
import com.jetbrains.php.lang.psi.stubs.PhpConstantStubImpl

abstract class PhpConstantBaseStubFactory : StubElementFactory<PhpConstantStub, Constant> {
  override fun createStub(psi: Constant, parentStub: StubElement<out PsiElement>?): PhpConstantStub {
    // this.elementType is read from the subclass each time a stub is built. That lets the CONST
    // and DEFINE stubs share one stub class and still come back as different PSI classes.
    return PhpConstantStubImpl(parentStub, this.elementType, StringRef.fromString(psi.getName()),
                              StringRef.fromString(psi.getNamespaceName()), StringRef.fromString(psi.getValuePresentation()),
                              StringRef.fromString(PhpNamedElementImpl.getDeprecatedSinceVersion(psi)), PhpConstantStubImpl.packFlags(psi),
                              PhpFilePathUtils.evaluateLocally(psi))
  }

  /**
   * Every subclass must return the element type that matches its createPsi, or the stubs come back
   * as the wrong element kind.
   */
  abstract val elementType: IElementType
}
