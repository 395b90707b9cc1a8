/*
 * Stores and restores a PHP parameter stub as a fixed sequence of fields in the stub index stream.
 * The read side must take fields in exactly the order the write side puts them, or every later
 * field is misread. Some data is conditional: the promoted-field access index is present only when
 * the stub's own promoted flag is true. The constructor flag only selects which element type this
 * serializer reports and passes to each rebuilt stub.
 */
package com.jetbrains.php.lang.psi.stubs

import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream
import com.intellij.psi.tree.IElementType
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.Parameter
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner

/**
 * isPromotedField here picks the element type only; the per-stub promoted flag written below comes
 * from the stub itself.
 */
class PhpParameterStubSerializer(val isPromotedField: Boolean) : PhpStubSerializer<Parameter, PhpParameterStub>() {
    override fun serialize(stub: PhpParameterStub, dataStream: StubOutputStream) {
        dataStream.writeName(stub.name)
        // writeShort keeps only the low 16 bits of the Int, so flags round-trip through readShort
        // unchanged.
        dataStream.writeShort(stub.flags.toInt())
        dataStream.writeName(stub.getDefaultValuePresentation())
        writePhpType(dataStream, stub.getDeclaredType())
        writePhpType(dataStream, stub.getDefaultValueType())

        dataStream.writeBoolean(stub.isPromotedField)
        // The index is written only for promoted fields, so deserialize must check the same
        // boolean before reading it.
        if (stub.isPromotedField) {
            dataStream.writeInt(stub.getPromotedFieldAccessIndex())
        }
        // The cast means the stub must be a PhpParameterStubImpl, since deprecation info is read
        // from that class; any other implementation throws ClassCastException here.
        PhpDeprecationAttributeOwner.PhpDeprecationInfo.write((stub as PhpParameterStubImpl).deprecationInfo, dataStream)
        dataStream.writeName(stub.getAvailableInLanguageLevelFrom())
        dataStream.writeName(stub.getAvailableInLanguageLevelTo())
        writeLanguageTypeMap(stub.getLanguageTypeMap(), dataStream)
        dataStream.writeBoolean(stub.isComputableCompileTimeDefaultValue)
    }

    override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>?): PhpParameterStub {
        val name = dataStream.readName()
        val flags = dataStream.readShort()
        val defaultValuePresentation = dataStream.readName()
        val declaredType = readPhpType(dataStream)
        val defaultValueType = readPhpType(dataStream)
        val isPromotedField = dataStream.readBoolean()
        // With no index in the stream, non-promoted parameters get 1 as their access index.
        val promotedFieldAccessIndex = if (isPromotedField) dataStream.readInt() else 1
        val deprecationInfo = PhpDeprecationAttributeOwner.PhpDeprecationInfo.read(dataStream)
        val availableInLanguageLevelFrom = dataStream.readName()
        val availableInLanguageLevelTo = dataStream.readName()
        val languageTypeMap = readLanguageTypeMap(dataStream)
        // Any new field must be appended at the same position in both serialize and deserialize.
        val isComputableCompileTimeDefaultValue = dataStream.readBoolean()
        return PhpParameterStubImpl(
            parentStub, getElementType(),
            name, flags, defaultValuePresentation, declaredType,
            defaultValueType, isPromotedField, promotedFieldAccessIndex, deprecationInfo,
            availableInLanguageLevelFrom, availableInLanguageLevelTo, languageTypeMap,
            isComputableCompileTimeDefaultValue
        )
    }

    /**
     * For example, a serializer built with true rebuilds stubs typed PROMOTED_FIELD_PARAMETER.
     */
    override fun getElementType(): IElementType {
        return if (isPromotedField) PhpElementTypes.PROMOTED_FIELD_PARAMETER else PhpElementTypes.NOT_PROMOTED_PARAMETER
    }
}
