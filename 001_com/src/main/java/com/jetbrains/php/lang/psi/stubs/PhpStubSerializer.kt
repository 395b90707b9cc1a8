/*
 * Base class for the PHP stub serializers. Each subclass names its element type, which forms the
 * external id, and writes and reads its stub fields in one fixed order using the helpers here.
 * Every read helper must run in the same sequence as its matching write, because the stream
 * carries no field markers and a mismatch shifts every later read.
 */
package com.jetbrains.php.lang.psi.stubs

import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.IndexSink
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream
import com.intellij.psi.stubs.StubSerializer
import com.intellij.psi.tree.IElementType
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import kotlin.math.min

abstract class PhpStubSerializer<S : PsiElement, T : StubElement<S>> : StubSerializer<T> {
    abstract fun getElementType(): IElementType

    /**
     * The id is the element type's string form with a "php." prefix, so each subclass gets a
     * distinct id from its own element type.
     */
    override fun getExternalId(): String {
        return "php." + getElementType()
    }

    /**
     * Indexes nothing by default; subclasses that feed an index override this.
     */
    override fun indexStub(stub: T, sink: IndexSink) {}

    protected fun writeLanguageTypeMap(map: PhpLanguageTypeMap?, dataStream: StubOutputStream) {
        if (map == null) {
            dataStream.writeBoolean(false);
        } else {
            dataStream.writeBoolean(true);
            val languageTypeMap = map.getLanguageTypeMap();
            // This count is a full int, unlike the var-int count in writePhpType;
            // readLanguageTypeMap must read it back with readInt.
            dataStream.writeInt(languageTypeMap.size);
            for ((key, value) in languageTypeMap) {
                dataStream.writeName(key);
                writePhpType(dataStream, value);
            }
            val defaultType = map.getDefaultType();
            writePhpType(dataStream, defaultType);
        }
    }

    protected fun readLanguageTypeMap(dataStream: StubInputStream): PhpLanguageTypeMap? {
        val contains = dataStream.readBoolean();
        if (!contains) return null;
        var size = dataStream.readInt();
        val languageTypeMap = mutableMapOf<String, PhpType>();
        while (size > 0) {
            val key = dataStream.readNameString();
            val value = readPhpType(dataStream);
            // The value is read even when the key is null, so the stream stays aligned for the
            // next pair; the pair itself is dropped.
            if (key != null)
                languageTypeMap[key] = value;
            --size;
        }
        val defaultType = readPhpType(dataStream);
        return PhpLanguageTypeMap(languageTypeMap, defaultType);
    }

    protected fun writePhpType(dataStream: StubOutputStream, type: PhpType) {
        val typeList: Set<String> = type.getTypesWithParametrisedParts();
        dataStream.writeVarInt(typeList.size);
        for (it in typeList) {
            dataStream.writeName(it);
        }
    }

    protected fun readPhpType(dataStream: StubInputStream): PhpType {
        val phpType = PhpType().also {
            // Null type names are skipped, so the PhpType may hold fewer names than the count that
            // was written.
            val typeCount = dataStream.readVarInt();
            for (i in 0 until typeCount) {
                val typeName = dataStream.readNameString()
                if (typeName != null) {
                    it.add(typeName)
                }
            }
        };
        return phpType;
    }

    // The count is stored in a single byte, so at most 127 names are written.
    fun writeStringArray(dataStream: StubOutputStream, names: Array<String?>) {
        // For example, 200 names write a count of 127 and only names[0] to names[126];
        // readStringArray then returns 127 entries.
        val size = min(names.size, Byte.MAX_VALUE.toInt());
        dataStream.writeByte(size);
        for (i in 0 until size) {
            dataStream.writeName(names[i]);
        }
    }

    fun readStringArray(dataStream: StubInputStream): Array<String?> {
        val supersNumber: Int = dataStream.readByte().toInt()
        // Null names read back as empty strings, so the result holds no nulls even though its type
        // allows them.
        return Array<String?>(supersNumber, { index: Int -> dataStream.readNameString() ?: "" })
    }

}
