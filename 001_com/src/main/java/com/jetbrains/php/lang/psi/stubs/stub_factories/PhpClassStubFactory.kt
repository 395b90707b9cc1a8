/*
 * Turns a PHP class into a stub and back again. createStub reads from the class its name,
 * namespace, packed flags, parent and interface, trait and mixin names, deprecation data and
 * backed-enum type. It also gathers the class's own fields of the MyRenamableFakePsiElement kind
 * and passes them through getStubData, which flattens each one into a value record. createPsi
 * rebuilds a PhpClassImpl from the stored stub.
 */
package com.jetbrains.php.lang.psi.stubs.stub_factories

import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubElementFactory
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.io.StringRef
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl
import com.jetbrains.php.lang.psi.elements.impl.PhpNamedElementImpl
import com.jetbrains.php.lang.psi.stubs.PhpClassStub
import com.jetbrains.php.lang.psi.stubs.PhpClassStubImpl

class PhpClassStubFactory : StubElementFactory<PhpClassStub, PhpClass> {
  override fun createStub(psi: PhpClass, parentStub: StubElement<out PsiElement>?): PhpClassStub {
    // The arguments follow the order of the PhpClassStubImpl constructor, so adding a stored
    // property means changing the call and the constructor together.
    return PhpClassStubImpl(parentStub, PhpElementTypes.CLASS, StringRef.fromString(psi.getName()),
                           StringRef.fromString(psi.getNamespaceName()), PhpClassStubImpl.packFlags(psi),
                           psi.getSuperFQN(), psi.getInterfaceNames(), psi.getTraitNames(), psi.getMixinNames(),
                           StringRef.fromString(PhpNamedElementImpl.getDeprecatedSinceVersion(psi)),
                           getStubData(ContainerUtil.filterIsInstance<PhpClassImpl.MyRenamableFakePsiElement>(
                             psi.getOwnFields(false),
                             PhpClassImpl.MyRenamableFakePsiElement::class.java
                           )), (psi as PhpClassImpl).getDeprecationInfo(), psi.getBackedEnumType())
  }

  // Fields declared through the constructor are stored in the class stub as plain data.
  private fun getStubData(fields: Collection<PhpClassImpl.MyRenamableFakePsiElement>): Array<PhpClassStub.PhpConstructorFieldStubData> {
    // Each field becomes one record holding its name, type, text range, dynamic flag and init
    // place, in the order the fields come in. If there are no such fields, the result is an empty
    // array.
    return fields
      .map { f: PhpClassImpl.MyRenamableFakePsiElement ->
        PhpClassStub.PhpConstructorFieldStubData(
          f.getName(),
          f.getType(),
          f.getTextRange(),
          f.isDynamic(),
          f.getInitPlace()
        )
      }
      .toTypedArray()
  }

  /**
   * Reading the class back needs no parsing, because the PhpClassImpl is built on the stub alone.
   */
  override fun createPsi(stub: PhpClassStub): PhpClass {
    return PhpClassImpl(stub)
  }
}
