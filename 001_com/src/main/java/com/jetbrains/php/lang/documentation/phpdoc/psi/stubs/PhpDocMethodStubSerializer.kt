/*
 * Stores PHPDoc method stubs in the stub stream and rebuilds them, using the inherited PhpType
 * helpers for the type. serialize and deserialize share a fixed field order: name, then type, then
 * flags as a short. Fields are read back only by their position, so both methods must keep this
 * order.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs

import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream
import com.intellij.psi.tree.IElementType
import com.intellij.util.io.StringRef
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.stubs.PhpStubSerializer

class PhpDocMethodStubSerializer : PhpStubSerializer<PhpDocMethod, PhpDocMethodStub>() {

  override fun serialize(stub: PhpDocMethodStub, dataStream: StubOutputStream) {
    dataStream.writeName(stub.name)
    writePhpType(dataStream, stub.type)
    // writeShort keeps only the low 16 bits, so flags must fit in a short to come back unchanged.
    dataStream.writeShort(stub.flags.toInt())
  }

  override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>?): PhpDocMethodStub {
    val name: StringRef? = dataStream.readName()
    val type: PhpType = readPhpType(dataStream)
    val flags = dataStream.readShort()
    return PhpDocMethodStubImpl(parentStub, PhpDocElementTypes.phpDocMethod, name, type, flags)
  }

  override fun getElementType(): IElementType {
    return PhpDocElementTypes.phpDocMethod
  }
}
