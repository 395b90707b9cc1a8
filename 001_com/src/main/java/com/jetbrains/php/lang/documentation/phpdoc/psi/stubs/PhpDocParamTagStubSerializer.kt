/*
 * Serializes @param tag stubs under phpDocParam. It extends the base tag layout of name and value
 * with a trailing variable name, and deserialize reads the three fields in that same order.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs

import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream
import com.intellij.util.io.StringRef
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes

class PhpDocParamTagStubSerializer : PhpDocTagStubSerializer(PhpDocElementTypes.phpDocParam) {

  override fun serialize(stub: PhpDocTagStub, dataStream: StubOutputStream) {
    dataStream.writeName(stub.name)
    dataStream.writeName(stub.value ?: "")
    // Assumes the stub is a PhpDocParamTagStubImpl, so any other PhpDocTagStub fails here with a
    // ClassCastException. A null value or null variable name is written as an empty string.
    dataStream.writeName((stub as PhpDocParamTagStubImpl).varName ?: "")
  }

  override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>?): PhpDocTagStub {
    val name: StringRef = dataStream.readName()!!
    val value: StringRef? = dataStream.readName()
    val varName: StringRef? = dataStream.readName()
    return PhpDocParamTagStubImpl(parentStub, PhpDocElementTypes.phpDocParam, name, value, varName)
  }
}
