/*
 * Writes a use stub as its name, fqn, alias name and flags, and reads them back in that order into
 * a PhpUseStubImpl. It also records the use's short reference name in PhpUseReferenceNameIndex.
 */
package com.jetbrains.php.lang.psi.stubs

import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.stubs.IndexSink
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream
import com.intellij.psi.tree.IElementType
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.PhpUse
import com.jetbrains.php.lang.psi.stubs.indexes.PhpUseReferenceNameIndex

class PhpUseStubSerializer : PhpStubSerializer<PhpUse, PhpUseStub>() {
    override fun serialize(stub: PhpUseStub, dataStream: StubOutputStream) {
        dataStream.writeName(stub.name)
        dataStream.writeName(stub.fqn)
        dataStream.writeName(stub.aliasName)
        dataStream.writeShort(stub.flags.toInt())
    }

    override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>?): PhpUseStub {
        val name = dataStream.readName()
        // The second name written is stub.fqn; it goes to the constructor in the position after
        // name.
        val original = dataStream.readName()
        val aliasName = dataStream.readName()
        val flags = dataStream.readShort()
        return PhpUseStubImpl(parentStub, PhpElementTypes.USE, name, original, aliasName, flags)
    }

    override fun indexStub(stub: PhpUseStub, sink: IndexSink) {
        // The index key is the short name derived from the fqn, lowercased, so a lookup must
        // lowercase its name to match; an empty short name records nothing.
        val referenceName = PhpLangUtil.toShortName(stub.fqn)
        if (StringUtil.isNotEmpty(referenceName)) {
            sink.occurrence(PhpUseReferenceNameIndex.KEY, StringUtil.toLowerCase(referenceName))
        }
    }

    override fun getElementType(): IElementType {
        return PhpElementTypes.USE
    }
}
