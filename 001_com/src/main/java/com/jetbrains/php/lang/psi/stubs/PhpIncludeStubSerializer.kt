/*
 * Serializes an include-expression stub as its file name alone and rebuilds it from that single
 * field.
 */
package com.jetbrains.php.lang.psi.stubs

import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream
import com.intellij.psi.tree.IElementType
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.Include

class PhpIncludeStubSerializer : PhpStubSerializer<Include, PhpIncludeStub>() {
    override fun getElementType(): IElementType =
        PhpElementTypes.INCLUDE_EXPRESSION

    override fun serialize(stub: PhpIncludeStub, dataStream: StubOutputStream) {
        dataStream.writeName(stub.fileName)
    }

    override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>?): PhpIncludeStub {
        // readNameString returns the name stored by writeName in serialize as a plain String,
        // which PhpIncludeStubImpl takes directly.
        val fileName = dataStream.readNameString()
        return PhpIncludeStubImpl(parentStub, getElementType(), fileName)
    }
}
