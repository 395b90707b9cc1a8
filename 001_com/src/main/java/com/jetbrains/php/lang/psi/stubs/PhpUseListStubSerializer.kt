/*
 * Serializes a use list stub as no bytes at all. The stub carries no fields, so deserialize only
 * attaches a new PhpUseListStubImpl to its parent stub.
 */
package com.jetbrains.php.lang.psi.stubs

import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream
import com.intellij.psi.tree.IElementType
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.PhpUseList

class PhpUseListStubSerializer : PhpStubSerializer<PhpUseList, PhpUseListStub>() {
    override fun serialize(stub: PhpUseListStub, dataStream: StubOutputStream) = Unit

    override fun deserialize(
        dataStream: StubInputStream,
        parentStub: StubElement<*>?
    ): PhpUseListStub {
        // Reads nothing from the stream, matching serialize, which writes nothing.
        return PhpUseListStubImpl(parentStub)
    }

    override fun getElementType(): IElementType {
        return PhpElementTypes.USE_LIST
    }
}
