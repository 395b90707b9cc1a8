/*
 * Writes a variable stub as its name, declared type, flags, inferred assigned type and file paths,
 * then reads them back in that order into a PhpVariableStubImpl. It indexes each non-null variable
 * name in PhpVariableIndex. File paths go through the helpers of PhpConstantBaseStubSerializer, so
 * their layout is shared with that serializer.
 */
package com.jetbrains.php.lang.psi.stubs

import com.intellij.psi.stubs.IndexSink
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream
import com.intellij.psi.tree.IElementType
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.Variable
import com.jetbrains.php.lang.psi.stubs.indexes.PhpVariableIndex

class PhpVariableStubSerializer : PhpStubSerializer<Variable, PhpVariableStub>() {
    override fun serialize(stub: PhpVariableStub, dataStream: StubOutputStream) {
        dataStream.writeName(stub.name)

        val type = stub.type;
        writePhpType(dataStream, type)

        dataStream.writeShort(stub.flags.toInt())
        // The stub must be a PhpVariableStubImpl; any other PhpVariableStub implementation makes
        // this cast throw ClassCastException.
        val inferredAssignedType = (stub as PhpVariableStubImpl).inferredAssignedType
        writePhpType(dataStream, inferredAssignedType);
        val filePaths = stub.filePaths
        PhpConstantBaseStubSerializer.writeFilePaths(dataStream, filePaths)
    }

    override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>?): PhpVariableStub {
        val name = dataStream.readName()
        val type = readPhpType(dataStream);
        val flags = dataStream.readShort()

        val inferredAssignedType = readPhpType(dataStream)
        val filePaths = PhpConstantBaseStubSerializer.readFilePaths(dataStream)
        // Constructor order differs from stream order: inferredAssignedType comes before flags
        // here, although flags were read first.
        return PhpVariableStubImpl(
            parentStub, PhpElementTypes.VARIABLE, name, type,
            inferredAssignedType, flags, filePaths
        )
    }

    override fun getElementType(): IElementType {
        return PhpElementTypes.VARIABLE
    }

    override fun indexStub(stub: PhpVariableStub, sink: IndexSink) {
        val name = stub.name
        if (name == null) {
            return
        }

        // Unlike the use index, the name is recorded as it is, without lowercasing.
        sink.occurrence(PhpVariableIndex.KEY, name)
    }

}
