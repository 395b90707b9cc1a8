/*
 * Serializes PHPDoc tag stubs, with the element type chosen per instance so that one class can
 * serve several tag kinds. It writes a name and then a value, and subclasses such as the @param
 * serializer add their own fields after these two.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs

import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream
import com.intellij.psi.tree.IElementType
import com.intellij.util.io.StringRef
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag
import com.jetbrains.php.lang.psi.stubs.PhpStubSerializer

open class PhpDocTagStubSerializer(val type: IElementType) : PhpStubSerializer<PhpDocTag, PhpDocTagStub>() {

  override fun serialize(stub: PhpDocTagStub, dataStream: StubOutputStream) {
    dataStream.writeName(stub.name)
    dataStream.writeName(stub.value ?: "")
  }

  override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>?): PhpDocTagStub {
    // The name is asserted non-null, so a tag stub written with a null name throws here when it is
    // read.
    val name: StringRef = dataStream.readName()!!
    val value: StringRef? = dataStream.readName()
    return PhpDocTagStubImpl(parentStub, getElementType(), name, value)
  }

  override fun getElementType(): IElementType {
    return type
  }
}
