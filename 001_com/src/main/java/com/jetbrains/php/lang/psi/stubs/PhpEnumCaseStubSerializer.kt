/*
 * Reads and writes enum-case stubs and indexes each named case by its exact name. The stream holds
 * the name, then the PHP type via writePhpType/readPhpType, then an optional default-value
 * descriptor. That descriptor is an int tag followed, when present, by its value string, and
 * deserialize must consume the fields in exactly this order.
 */
package com.jetbrains.php.lang.psi.stubs

import com.intellij.psi.stubs.IndexSink
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream
import com.intellij.psi.tree.IElementType
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.PhpEnumCase
import com.jetbrains.php.lang.psi.elements.PhpEnumCase.PhpDefaultValueDescriptor
import com.jetbrains.php.lang.psi.elements.impl.PhpEnumCaseImpl.PhpIntDefaultValueDescriptor
import com.jetbrains.php.lang.psi.elements.impl.PhpEnumCaseImpl.PhpStringDefaultValueDescriptor
import com.jetbrains.php.lang.psi.elements.impl.PhpEnumCaseImpl.PhpUnknownDefaultValueDescriptor
import com.jetbrains.php.lang.psi.stubs.indexes.PhpEnumCaseIndex

class PhpEnumCaseStubSerializer : PhpStubSerializer<PhpEnumCase, PhpEnumCaseStub>() {
    override fun serialize(stub: PhpEnumCaseStub, dataStream: StubOutputStream) {
        dataStream.writeName(stub.name)
        val type = stub.type
        writePhpType(dataStream, type)
        writeDefaultValueDescriptor(dataStream, stub.defaultValueDescriptor)
    }

    override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>?): PhpEnumCaseStub {
        val name = dataStream.readName()
        val type = readPhpType(dataStream)
        return PhpEnumCaseStubImpl(
            parentStub,
            PhpElementTypes.ENUM_CASE,
            name,
            type,
            readDefaultValueDescriptor(dataStream)
        )
    }

    override fun getElementType(): IElementType =
        PhpElementTypes.ENUM_CASE

    override fun indexStub(stub: PhpEnumCaseStub, sink: IndexSink) {
        // Unnamed cases are skipped, and named ones are keyed without changing case.
        val name = stub.name ?: return
        sink.occurrence(PhpEnumCaseIndex.KEY, name)
    }

    private fun writeDefaultValueDescriptor(
        stream: StubOutputStream,
        descriptor: PhpDefaultValueDescriptor?
    ) {
        // A null descriptor is written as tag 0 with no value string, and
        // readDefaultValueDescriptor maps that tag back to null.
        if (descriptor == null) {
            stream.writeInt(0)
            return
        }
        // Tag -1 is unknown, 1 is int and 2 is string, with the string's quote flag written right
        // after its tag. Example: a single-quoted string a is written as 2, true, a.
        when (descriptor) {
            is PhpUnknownDefaultValueDescriptor -> stream.writeInt(-1)
            is PhpIntDefaultValueDescriptor -> stream.writeInt(1)
            is PhpStringDefaultValueDescriptor -> {
                stream.writeInt(2)
                stream.writeBoolean(descriptor.isSingleQuote)
            }
        }
        // Each non-null descriptor ends with its value as UTF text, so int values are stored as
        // strings too.
        stream.writeUTF(descriptor.value)
    }

    private fun readDefaultValueDescriptor(stream: StubInputStream): PhpDefaultValueDescriptor? {
        val type = stream.readInt()
        // Any tag outside -1..2 throws, because the reader cannot tell what data follows.
        return when (type) {
            -1 -> PhpUnknownDefaultValueDescriptor(stream.readUTF())
            0 -> null
            1 -> PhpIntDefaultValueDescriptor(stream.readUTF())
            2 -> {
                // The quote flag comes before the value in the stream, so it must be read first
                // even though the constructor takes it second.
                val singleQuote = stream.readBoolean()
                PhpStringDefaultValueDescriptor(stream.readUTF(), singleQuote)
            }
            else -> throw IllegalArgumentException("Unknown descriptor type: " + type)
        }
    }
}
