/*
 * Writes a trait use rule stub as its name, a flags byte, its type, the trait names and the
 * overridden method FQNs. Deserialize rebuilds a PhpTraitUseRuleStubImpl by reading those fields
 * back in the same order.
 */
package com.jetbrains.php.lang.psi.stubs

import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream
import com.intellij.psi.tree.IElementType
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule

class PhpTraitUseRuleStubSerializer : PhpStubSerializer<PhpTraitUseRule, PhpTraitUseRuleStub>() {
    override fun serialize(stub: PhpTraitUseRuleStub, dataStream: StubOutputStream) {
        dataStream.writeName(stub.name)
        // Flags are stored as a single byte; deserialize reads that byte and widens it to Short
        // for the stub.
        dataStream.writeByte(stub.getFlags().toInt())
        val type = stub.type
        writePhpType(dataStream, type);
        val traitNames = stub.traitNames;
        // Both arrays pass through writeStringArray, so each keeps at most 127 entries, and null
        // entries come back as empty strings.
        writeStringArray(dataStream, traitNames)
        val overriddenMethodFQNs = stub.overriddenMethodFQNs;
        writeStringArray(dataStream, overriddenMethodFQNs);
    }

    override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>?): PhpTraitUseRuleStub {
        val name = dataStream.readName()
        val flags = dataStream.readByte();
        val type = readPhpType(dataStream);
        val names = readStringArray(dataStream);
        val overrides = readStringArray(dataStream);
        return PhpTraitUseRuleStubImpl(
            parentStub, PhpElementTypes.TRAIT_USE_RULE,
            name, flags.toShort(), type, names, overrides
        )
    }

    override fun getElementType(): IElementType {
        return PhpElementTypes.TRAIT_USE_RULE
    }
}
