/*
 * Writes a property hook stub as name, flags, declared type and an int code for the hook kind,
 * then reads them back in that order. deserialize rebuilds a PhpPropertyHookImplStub from the read
 * values and the PROPERTY_HOOK element type. The hook kind goes through writeHookType and
 * readHookType, which share one code table.
 */
package com.jetbrains.php.lang.psi.stubs

import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream
import com.intellij.psi.tree.IElementType
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook

class PhpPropertyHookStubSerializer : PhpStubSerializer<PhpPropertyHook, PhpPropertyHookStub>() {
    override fun serialize(stub: PhpPropertyHookStub, dataStream: StubOutputStream) {
        dataStream.writeName(stub.name)
        dataStream.writeShort(stub.flags.toInt())
        writePhpType(dataStream, stub.getDeclaredType())
        writeHookType(stub, dataStream)
    }

    // 1 = get, 2 = set, 0 = no hook type
    private fun writeHookType(stub: PhpPropertyHookStub, dataStream: StubOutputStream) {
        // A null hook type, or any kind other than GET or SET, is written as 0.
        when (stub.getHookType()) {
            PhpPropertyHook.PhpPropertyHookType.GET -> dataStream.writeInt(1)
            PhpPropertyHook.PhpPropertyHookType.SET -> dataStream.writeInt(2)
            else -> dataStream.writeInt(0)
        }
    }

    /**
     * Any code other than 1 or 2, including 0, reads back as null, so a kind written as 0 is
     * restored as null.
     */
    private fun readHookType(dataStream: StubInputStream): PhpPropertyHook.PhpPropertyHookType? {
        val hookTypeInt = dataStream.readInt()

        if (hookTypeInt == 1) {
            return PhpPropertyHook.PhpPropertyHookType.GET
        }
        else if (hookTypeInt == 2) {
            return PhpPropertyHook.PhpPropertyHookType.SET
        }
        return null
    }

    override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>): PhpPropertyHookStub {
        val name = dataStream.readName()
        val flags = dataStream.readShort()
        val declaredType = readPhpType(dataStream)
        val hookType = readHookType(dataStream)
        // The element type always comes from getElementType, so every stub this serializer
        // rebuilds is typed PROPERTY_HOOK.
        return PhpPropertyHookImplStub(parentStub, getElementType(), name, flags, declaredType, hookType)
    }

    override fun getElementType(): IElementType {
        return PhpElementTypes.PROPERTY_HOOK
    }
}
