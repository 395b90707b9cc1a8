/*
 * Handles the root stub of a PHP file, storing only the file name under the external id php.FILE
 * and adding nothing to any index.
 */
package com.jetbrains.php.lang.psi.stubs

import com.intellij.psi.stubs.IndexSink
import com.intellij.psi.stubs.ObjectStubSerializer
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream

class PhpFileStubSerializer : ObjectStubSerializer<PhpFileStub, StubElement<*>> {
    override fun getExternalId(): String {
        return "php.FILE"
    }

    override fun serialize(stub: PhpFileStub, dataStream: StubOutputStream) {
        dataStream.writeName(stub.name)
    }

    override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>?): PhpFileStub {
        // A null name in the stream throws NullPointerException, so a file stub is never rebuilt
        // without a name.
        val name = dataStream.readNameString() ?: throw NullPointerException()
        return PhpFileStubImpl(name)
    }

    override fun indexStub(stub: PhpFileStub, sink: IndexSink) {
        // File stubs are not indexed
    }
}
