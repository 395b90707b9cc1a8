/*
 * A constant-stub factory for the CONST element type that rebuilds stored stubs as ConstantImpl.
 */
package com.jetbrains.php.lang.psi.stubs.stub_factories

import com.intellij.psi.tree.IElementType
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.Constant
import com.jetbrains.php.lang.psi.elements.impl.ConstantImpl
import com.jetbrains.php.lang.psi.stubs.PhpConstantStub

class PhpConstantStubFactory : PhpConstantBaseStubFactory() {
  override fun createPsi(stub: PhpConstantStub): Constant {
    return ConstantImpl(stub)
  }

  override val elementType: IElementType
    get() = PhpElementTypes.CONST
}
