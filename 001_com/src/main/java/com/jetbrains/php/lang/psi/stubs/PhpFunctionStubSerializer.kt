/*
 * Converts PHP function stubs to and from the stub byte stream and feeds their names into the
 * function indexes. serialize and deserialize walk the same fields in the same order: name, flags,
 * declared type, doc exception names, deprecation version and info, language-level range, language
 * type map and custom index map. indexStub records the lowercased name and marks functions that
 * carry a custom index map. When the declared type is not ambiguous, it also sorts the name into
 * the never and void indexes and their complements.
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
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.stubs.indexes.PhpCustomFunctionIndex
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionIndex
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionNeverReturnTypeIndex
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionNonNeverReturnTypeIndex
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionNonVoidReturnTypeIndex
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionVoidReturnTypeIndex
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionWithCustomIndexMapTypeIndex

class PhpFunctionStubSerializer : PhpStubSerializer<Function, PhpFunctionStub>() {
    override fun getElementType(): IElementType =
        PhpElementTypes.FUNCTION

    override fun serialize(stub: PhpFunctionStub, dataStream: StubOutputStream) {
        dataStream.writeName(stub.name)
        // Only the low 16 bits of the flags are written, and deserialize reads them back as a
        // Short, so flag bits beyond that range do not survive the round trip.
        dataStream.writeShort(stub.flags.toInt())
        val declaredType = stub.declaredType
        writePhpType(dataStream, declaredType)
        val argNames = ArrayUtilRt.toStringArray(stub.docExceptions)
        writeStringArray(dataStream, argNames)
        dataStream.writeName(stub.deprecatedSinceVersion)
        PhpDeprecationAttributeOwner.PhpDeprecationInfo.write(stub.deprecationInfo, dataStream)

        // serialize requires a PhpFunctionStubImpl, because the language-level bounds are read
        // through this cast; any other stub implementation fails here with a ClassCastException.
        val sinceFrom = (stub as PhpFunctionStubImpl).availableInLanguageLevelFrom
        val sinceTo = stub.availableInLanguageLevelTo
        dataStream.writeName(sinceFrom)
        dataStream.writeName(sinceTo)
        writeLanguageTypeMap(stub.languageTypeMap, dataStream)

        PhpCustomFunctionIndex.writeCustomIndexMap(dataStream, stub.customIndexMap)
    }

    /**
     * Reads fields in exactly the order serialize wrote them; adding, dropping or reordering a
     * field on one side alone misaligns every later read, since the stream has no field markers.
     */
    override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>?): PhpFunctionStub {
        val name = dataStream.readName()
        val flags = dataStream.readShort()
        val declaredType = readPhpType(dataStream)
        val throwsFqns = readStringArray(dataStream)
        val deprecatedSince = dataStream.readName()
        val deprecationInfo = PhpDeprecationAttributeOwner.PhpDeprecationInfo.read(dataStream)

        val sinceFrom = dataStream.readName()
        val sinceTo = dataStream.readName()
        val languageTypeMap = readLanguageTypeMap(dataStream)
        val customIndexMap = PhpCustomFunctionIndex.readCustomIndexMap(dataStream)

        return PhpFunctionStubImpl(
            parentStub,
            getElementType(),
            name,
            flags,
            throwsFqns.toList(),
            deprecatedSince,
            declaredType,
            deprecationInfo,
            sinceFrom,
            sinceTo,
            languageTypeMap,
            customIndexMap
        )
    }

    override fun indexStub(stub: PhpFunctionStub, sink: IndexSink) {
        // PHP function names are case-insensitive, so index keys are lowercased; a null name
        // leaves the stub out of every index.
        val name = StringUtil.toLowerCase(stub.name)
        if (name == null) {
            return
        }
        sink.occurrence(PhpFunctionIndex.KEY, name)

        if (stub is PhpCustomIndexAwareStub) {
            if (!stub.customIndexMap.isEmpty()) {
                sink.occurrence(PhpFunctionWithCustomIndexMapTypeIndex.KEY, name)
            }
        }

        val functionType: PhpType = stub.declaredType
        // An ambiguous declared type stops indexing here, so such functions appear in none of the
        // four return-type indexes, only in the name and custom-map ones.
        if (functionType.isAmbiguous) {
            return
        }

        // The complement indexes test overlap through intersects, while the never and void indexes
        // below require equality, so a union that intersects VOID without equalling it lands in
        // neither void-related index.
        if (!PhpType.intersects(functionType, PhpType.NEVER)) {
            sink.occurrence(PhpFunctionNonNeverReturnTypeIndex.KEY, name)
        }
        if (!PhpType.intersects(functionType, PhpType.VOID)) {
            sink.occurrence(PhpFunctionNonVoidReturnTypeIndex.KEY, name)
        }

        // The else-if means a type equal to NEVER is not also compared with VOID; each name enters
        // at most one of these two indexes.
        if (functionType == PhpType.NEVER) {
            sink.occurrence(PhpFunctionNeverReturnTypeIndex.KEY, name)
        }
        else if (functionType == PhpType.VOID) {
            sink.occurrence(PhpFunctionVoidReturnTypeIndex.KEY, name)
        }
    }
}
