/*
 * Writes and reads PHP class method stubs in a fixed field order and records each method in the
 * method name index and the return-type indexes. The layout matches the function stub layout field
 * for field: name, flags, declared type, doc exception names, deprecation data, language-level
 * range, language type map and custom index map. Indexing lowercases the name and notes a
 * non-empty custom index map. It leaves out the return-type indexes when the declared type is
 * ambiguous.
 */
package com.jetbrains.php.lang.psi.stubs

import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.stubs.IndexSink
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream
import com.intellij.psi.tree.IElementType
import com.intellij.util.ArrayUtilRt
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.stubs.indexes.PhpCustomFunctionIndex
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodIndex
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodNeverReturnTypeIndex
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodNonNeverReturnTypeIndex
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodNonVoidReturnTypeIndex
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodVoidReturnTypeIndex
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodWithCustomIndexMapTypeIndex

class PhpMethodStubSerializer : PhpStubSerializer<Method, PhpMethodStub>() {
    override fun getElementType(): IElementType =
        PhpElementTypes.CLASS_METHOD

    override fun serialize(stub: PhpMethodStub, dataStream: StubOutputStream) {
        dataStream.writeName(stub.name)
        // writeShort keeps only the low 16 bits of the flags; readShort in deserialize returns
        // them as a Short.
        dataStream.writeShort(stub.flags.toInt())
        val declaredType = stub.declaredType
        writePhpType(dataStream, declaredType)
        val argNames = ArrayUtilRt.toStringArray(stub.docExceptions)
        writeStringArray(dataStream, argNames)
        dataStream.writeName(stub.deprecatedSinceVersion)
        PhpDeprecationAttributeOwner.PhpDeprecationInfo.write(stub.deprecationInfo, dataStream)

        // The cast to PhpMethodStubImpl is a precondition: availableInLanguageLevelFrom and
        // availableInLanguageLevelTo come from it, and other stub implementations throw
        // ClassCastException here.
        val sinceFrom = (stub as PhpMethodStubImpl).availableInLanguageLevelFrom
        val sinceTo = stub.availableInLanguageLevelTo
        dataStream.writeName(sinceFrom)
        dataStream.writeName(sinceTo)
        writeLanguageTypeMap(stub.languageTypeMap, dataStream)

        PhpCustomFunctionIndex.writeCustomIndexMap(dataStream, stub.customIndexMap)
    }

    /**
     * Every read must mirror a write in serialize in position and kind; the stream carries no
     * field markers, so one mismatch corrupts all fields after it.
     */
    override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>?): PhpMethodStub {
        val name = dataStream.readName()
        val flags = dataStream.readShort()
        val declType = readPhpType(dataStream)
        val throwsFqns = readStringArray(dataStream)
        val deprecatedSince = dataStream.readName()
        val deprecationInfo = PhpDeprecationAttributeOwner.PhpDeprecationInfo.read(dataStream)

        val sinceFrom = dataStream.readName()
        val sinceTo = dataStream.readName()
        val languageTypeMap = readLanguageTypeMap(dataStream)
        val customIndexMap = PhpCustomFunctionIndex.readCustomIndexMap(dataStream)

        return PhpMethodStubImpl(
            parentStub, getElementType(), name, flags, throwsFqns.toList(),
            deprecatedSince, declType, deprecationInfo, sinceFrom, sinceTo, languageTypeMap, customIndexMap
        )
    }

    override fun indexStub(stub: PhpMethodStub, sink: IndexSink) {
        // Lowercased because PHP method names are case-insensitive; without a name nothing at all
        // is indexed.
        val name = StringUtil.toLowerCase(stub.name)
        if (name == null) {
            return
        }
        sink.occurrence(PhpMethodIndex.KEY, name)

        if (stub is PhpCustomIndexAwareStub) {
            // Only methods with at least one custom index map entry enter this index.
            if (!stub.customIndexMap.isEmpty()) {
                sink.occurrence(PhpMethodWithCustomIndexMapTypeIndex.KEY, name)
            }
        }

        val methodType: PhpType = stub.declaredType
        // For an ambiguous declared type only the name and custom-map entries above are recorded.
        if (methodType.isAmbiguous) {
            return
        }

        // Overlap decides the non-never and non-void indexes, and equality decides the never and
        // void ones. A method typed exactly VOID goes to the void index, and to the non-never
        // index as well whenever intersects finds no overlap with NEVER.
        if (!PhpType.intersects(methodType, PhpType.NEVER)) {
            sink.occurrence(PhpMethodNonNeverReturnTypeIndex.KEY, name)
        }
        if (!PhpType.intersects(methodType, PhpType.VOID)) {
            sink.occurrence(PhpMethodNonVoidReturnTypeIndex.KEY, name)
        }
        // This is an equality check, so a union that merely contains never does not match.
        if (methodType == PhpType.NEVER) {
            sink.occurrence(PhpMethodNeverReturnTypeIndex.KEY, StringUtil.toLowerCase(name))
        }
        else if (methodType == PhpType.VOID) {
            sink.occurrence(PhpMethodVoidReturnTypeIndex.KEY, name)
        }
    }
}
