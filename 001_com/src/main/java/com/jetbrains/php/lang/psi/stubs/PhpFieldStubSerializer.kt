/*
 * Serializes class field and class-constant stubs, using the element type given to the
 * constructor, which getElementType returns and deserialize stamps on each rebuilt stub. serialize
 * writes name, default value presentation, flags, declared type, deprecation version, deprecation
 * info and the language type map, and deserialize reads them back in the same order. indexStub
 * sends each named stub to the class-constant index or the field index, depending on isConstant.
 */
package com.jetbrains.php.lang.psi.stubs

import com.intellij.psi.stubs.IndexSink
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream
import com.intellij.psi.tree.IElementType
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassConstantIndex
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFieldIndex

class PhpFieldStubSerializer(val type: IElementType) : PhpStubSerializer<Field, PhpFieldStub>() {
    public override fun serialize(stub: PhpFieldStub, dataStream: StubOutputStream) {
        dataStream.writeName(stub.name)
        dataStream.writeName(stub.defaultValuePresentation)
        // Only the low 16 bits of the flags survive, since they are written and read as a short.
        dataStream.writeShort(
            stub.flags.toInt()
        )
        val declaredType = stub.declaredType
        writePhpType(dataStream, declaredType)
        dataStream.writeName(stub.deprecatedSinceVersion)
        // Deprecation info and the language type map use their own write/read helpers, which must
        // stay paired with the matching read calls in deserialize.
        PhpDeprecationAttributeOwner.PhpDeprecationInfo.write(stub.deprecationInfo, dataStream)
        writeLanguageTypeMap(stub.languageTypeMap, dataStream)
    }

    public override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>?): PhpFieldStub {
        val name = dataStream.readName()
        val defaultValuePresentation = dataStream.readName()
        val flags = dataStream.readShort()
        val declaredType = readPhpType(dataStream)
        val deprecatedSinceRef = dataStream.readName()
        val info = PhpDeprecationAttributeOwner.PhpDeprecationInfo.read(dataStream)
        val map = readLanguageTypeMap(dataStream)
        return PhpFieldStubImpl(
            parentStub, type, name, defaultValuePresentation,
            flags, deprecatedSinceRef, declaredType, info, map
        )
    }

    override fun getElementType(): IElementType =
        type

    public override fun indexStub(stub: PhpFieldStub, sink: IndexSink) {
        // Unnamed stubs produce no index entry, and names are stored without lower-casing.
        val name = stub.name ?: return
        sink.occurrence(if (stub.isConstant) PhpClassConstantIndex.KEY else PhpFieldIndex.KEY, name)
    }
}
