/*
 * A constant-stub factory for the DEFINE element type that rebuilds stored stubs as PhpDefineImpl.
 */
package com.jetbrains.php.lang.psi.stubs.stub_factories

import com.intellij.psi.tree.IElementType
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.Constant
import com.jetbrains.php.lang.psi.elements.impl.PhpDefineImpl
import com.jetbrains.php.lang.psi.stubs.PhpConstantStub

class PhpDefineStubFactory : PhpConstantBaseStubFactory() {
  override fun createPsi(stub: PhpConstantStub): Constant {
    return PhpDefineImpl(stub)
  }

  override val elementType: IElementType
    get() = PhpElementTypes.DEFINE
}
