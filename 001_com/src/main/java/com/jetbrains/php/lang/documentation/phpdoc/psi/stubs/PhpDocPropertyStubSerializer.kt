/*
 * Writes and reads PHPDoc property stubs as a name followed by a PhpType, using the type helpers
 * inherited from PhpStubSerializer. Unlike the method serializer it stores no flags, so the record
 * ends after the type. deserialize must read exactly these two fields in the same order.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs

import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream
import com.intellij.psi.tree.IElementType
import com.intellij.util.io.StringRef
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.stubs.PhpStubSerializer

class PhpDocPropertyStubSerializer : PhpStubSerializer<PhpDocProperty, PhpDocPropertyStub>() {

  override fun serialize(stub: PhpDocPropertyStub, dataStream: StubOutputStream) {
    dataStream.writeName(stub.name)
    writePhpType(dataStream, stub.type)
  }

  override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>?): PhpDocPropertyStub {
    // The name is read as nullable, so a stub written with a null name comes back with a null name
    // rather than failing.
    val name: StringRef? = dataStream.readName()
    val type: PhpType = readPhpType(dataStream)
    return PhpDocPropertyStubImpl(parentStub, PhpDocElementTypes.phpDocProperty, name, type)
  }

  override fun getElementType(): IElementType {
    return PhpDocElementTypes.phpDocProperty
  }
}
