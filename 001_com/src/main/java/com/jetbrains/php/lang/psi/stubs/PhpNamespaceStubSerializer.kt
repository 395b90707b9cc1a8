/*
 * Stores PHP namespace stubs as name, parent namespace name and flags, and indexes each named
 * namespace under a fully qualified name built from its parent name. The declared type is not
 * stored; deserialize always rebuilds it as PhpType.EMPTY.
 */
package com.jetbrains.php.lang.psi.stubs

import com.intellij.psi.stubs.IndexSink
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream
import com.intellij.psi.tree.IElementType
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.PhpNamespace
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.stubs.indexes.PhpNamespaceIndex

class PhpNamespaceStubSerializer : PhpStubSerializer<PhpNamespace, PhpNamespaceStub>() {
    override fun getElementType(): IElementType =
        PhpElementTypes.NAMESPACE

    override fun serialize(stub: PhpNamespaceStub, dataStream: StubOutputStream) {
        dataStream.writeName(stub.name)
        dataStream.writeName(stub.parentNamespaceName?.toString())
        // Only the low 16 bits of the flags are kept, read back by readShort in deserialize.
        dataStream.writeShort(stub.flags.toInt())
    }

    override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>?): PhpNamespaceStub {
        val fqn = dataStream.readName()
        val parentNamespaceName = dataStream.readName()
        val flags = dataStream.readShort()
        return PhpNamespaceStubImpl(parentStub, getElementType(), fqn, PhpType.EMPTY, parentNamespaceName, flags)
    }

    override fun indexStub(stub: PhpNamespaceStub, sink: IndexSink) {
        val name = stub.name
        // Namespaces without a name are not indexed.
        if (name == null) {
            return
        }

        // Requires a parent namespace name; the !! throws if the stub has none.
        val parentName = stub.parentNamespaceName.string!!
        // A leading backslash is added only when missing, and no separator is inserted, so parent
        // A\ with name B gives \A\B, as does parent \A\ with name B.
        val fqn = (if (parentName.startsWith("\\")) "" else "\\") + parentName + name
        sink.occurrence(PhpNamespaceIndex.KEY, fqn)
    }
}
