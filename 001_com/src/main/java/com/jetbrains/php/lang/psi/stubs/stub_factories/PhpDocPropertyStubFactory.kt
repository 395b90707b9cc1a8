/*
 * Turns a property declared in PHPDoc into a stub and back again. The stub holds the parent, the
 * phpDocProperty element type, the property name and its type. createPsi rebuilds a
 * PhpDocPropertyImpl from the stub without reparsing the comment.
 */
package com.jetbrains.php.lang.psi.stubs.stub_factories

import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubElementFactory
import com.intellij.util.io.StringRef
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocPropertyImpl
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocPropertyStub
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocPropertyStubImpl

class PhpDocPropertyStubFactory : StubElementFactory<PhpDocPropertyStub, PhpDocProperty> {
  override fun createStub(psi: PhpDocProperty, parentStub: StubElement<out PsiElement>?): PhpDocPropertyStub {
    // Unlike the doc-method stub, nothing here packs flags, so the property keeps just its name
    // and type.
    return PhpDocPropertyStubImpl(parentStub, PhpDocElementTypes.phpDocProperty, StringRef.fromString(psi.getName()), psi.getType())
  }

  override fun createPsi(stub: PhpDocPropertyStub): PhpDocProperty {
    return PhpDocPropertyImpl(stub)
  }
}
