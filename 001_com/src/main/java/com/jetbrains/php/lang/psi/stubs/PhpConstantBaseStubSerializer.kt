/*
 * Converts PHP constant stubs to and from the stub byte stream, and records each named constant in
 * one of two name indexes. serialize writes the fields in a fixed order: name, namespace, value
 * presentation, flags, deprecation version, then the nested file-path lists. deserialize reads
 * them back in that same order. The companion writeFilePaths/readFilePaths pair encodes those
 * lists as counts followed by tagged descriptors, and recurses into dir-up descriptors. Subclasses
 * supply only the element type, which is passed to each rebuilt stub.
 */
package com.jetbrains.php.lang.psi.stubs

import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.stubs.IndexSink
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream
import com.jetbrains.php.lang.psi.elements.Constant
import com.jetbrains.php.lang.psi.elements.impl.PhpFilePathUtils.PhpDirUpFilePathDescriptor
import com.jetbrains.php.lang.psi.elements.impl.PhpFilePathUtils.PhpFilePathDescriptor
import com.jetbrains.php.lang.psi.elements.impl.PhpFilePathUtils.PhpProjectRelativeStringFilePathDescriptor
import com.jetbrains.php.lang.psi.elements.impl.PhpFilePathUtils.PhpSignatureFilePathDescriptor
import com.jetbrains.php.lang.psi.elements.impl.PhpFilePathUtils.PhpStringFilePathDescriptor
import com.jetbrains.php.lang.psi.stubs.indexes.PhpCaseSensitiveConstantIndex
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantIndex

abstract class PhpConstantBaseStubSerializer : PhpStubSerializer<Constant, PhpConstantStub>() {
    override fun serialize(stub: PhpConstantStub, dataStream: StubOutputStream) {
        dataStream.writeName(stub.name)
        dataStream.writeName(stub.namespaceName)
        dataStream.writeName(stub.valuePresentation)
        // writeShort keeps only the low 16 bits of the flags, and deserialize reads them back with
        // readShort, so any flag above bit 15 is lost in a round trip.
        dataStream.writeShort(
            stub.flags.toInt()
        )
        dataStream.writeName(stub.deprecatedSinceVersion)
        // Precondition: the stub must be a PhpConstantStubImpl with non-null filePaths, otherwise
        // the cast or the !! below throws.
        val filePaths = (stub as PhpConstantStubImpl).filePaths
        writeFilePaths(dataStream, filePaths!!)
    }

    override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>?): PhpConstantStub {
        val name = dataStream.readName()
        // A null namespace read from the stream makes requireNotNull throw
        // IllegalArgumentException, so the rebuilt stub always has a namespace.
        val namespace = requireNotNull(dataStream.readName())
        val valuePresentation = dataStream.readName()
        val flags = dataStream.readShort()
        val deprecatedSinceRef = dataStream.readName()
        // File paths come last, matching serialize, so any change to the field order must be made
        // in both methods.
        val res = readFilePaths(dataStream)
        return PhpConstantStubImpl(
            parentStub, getElementType(), name, namespace,
            valuePresentation, deprecatedSinceRef,
            flags, res
        )
    }

    public override fun indexStub(stub: PhpConstantStub, sink: IndexSink) {
        // Unnamed constants produce no index entries.
        val name = stub.name ?: return
        // Case-sensitive constants are keyed by their exact name, and all others by the
        // lower-cased name. For example, Foo and FOO both land under foo in PhpConstantIndex, so a
        // lookup there matches only the lower-cased key.
        if (stub.isCaseSensitive()) {
            sink.occurrence(PhpCaseSensitiveConstantIndex.KEY, name)
        } else {
            sink.occurrence(PhpConstantIndex.KEY, StringUtil.toLowerCase(name))
        }
    }

    companion object {
        /**
         * The layout is the outer count, then for each inner list its count followed by its
         * descriptors. Example: [[A],[B,C]] is written as 2, 1, A, 2, B, C.
         */
        fun writeFilePaths(
            dataStream: StubOutputStream, paths: List<List<PhpFilePathDescriptor>>
        ) {
            dataStream.writeInt(paths.size)
            for (path in paths) {
                dataStream.writeInt(path.size)
                for (descriptor in path) {
                    writeFilePathDescriptor(dataStream, descriptor)
                }
            }
        }

        // Each descriptor is written as a type tag (0-3) followed by its data
        private fun writeFilePathDescriptor(
            dataStream: StubOutputStream,
            descriptor: PhpFilePathDescriptor
        ) {
            // Tags must match readFilePathDescriptor. A dir-up descriptor writes its level and
            // child count and then each child recursively, so nesting depth is unbounded.
            when (descriptor) {
                is PhpStringFilePathDescriptor -> {
                    dataStream.writeInt(0)
                    dataStream.writeUTF(descriptor.string)
                }

                is PhpSignatureFilePathDescriptor -> {
                    dataStream.writeInt(1)
                    dataStream.writeUTF(descriptor.signature)
                }

                is PhpDirUpFilePathDescriptor -> {
                    dataStream.writeInt(2)
                    dataStream.writeInt(descriptor.level)
                    val childDescriptors = descriptor.descriptors
                    dataStream.writeInt(childDescriptors.size)
                    for (child in childDescriptors) {
                        // A null child fails at !!, so dir-up descriptors with null entries cannot
                        // be written.
                        writeFilePathDescriptor(dataStream, child!!)
                    }
                }

                is PhpProjectRelativeStringFilePathDescriptor -> {
                    dataStream.writeInt(3)
                    dataStream.writeUTF(descriptor.getRelativePath())
                }

                else -> {
                    // Any other descriptor subtype has no tag and aborts serialization.
                    throw IllegalStateException()
                }
            }
        }

        fun readFilePaths(dataStream: StubInputStream): List<List<PhpFilePathDescriptor>> {
            val size = dataStream.readInt()
            // With a zero count the result is the read-only emptyList() rather than a fresh
            // ArrayList.
            if (size == 0) {
                return emptyList()
            }
            val result: MutableList<MutableList<PhpFilePathDescriptor>> =
                ArrayList<MutableList<PhpFilePathDescriptor>>()
            for (i in 0..<size) {
                val pathSize = dataStream.readInt()
                val path: MutableList<PhpFilePathDescriptor> = ArrayList<PhpFilePathDescriptor>()
                for (i2 in 0..<pathSize) {
                    path.add(readFilePathDescriptor(dataStream))
                }
                result.add(path)
            }
            return result
        }

        private fun readFilePathDescriptor(dataStream: StubInputStream): PhpFilePathDescriptor {
            // The tag decides how many further values to read. An unknown tag throws
            // IllegalStateException, because the remaining bytes cannot be interpreted.
            when (dataStream.readInt()) {
                0 -> {
                    return PhpStringFilePathDescriptor(dataStream.readUTF())
                }

                1 -> {
                    return PhpSignatureFilePathDescriptor(dataStream.readUTF())
                }

                2 -> {
                    val level = dataStream.readInt()
                    val descriptorSize = dataStream.readInt()
                    val descriptors: MutableList<PhpFilePathDescriptor> =
                        ArrayList<PhpFilePathDescriptor>()
                    for (i in 0..<descriptorSize) {
                        descriptors.add(readFilePathDescriptor(dataStream))
                    }
                    // The constructor takes the children before the level, the reverse of their
                    // order in the stream.
                    return PhpDirUpFilePathDescriptor(descriptors, level)
                }

                3 -> {
                    return PhpProjectRelativeStringFilePathDescriptor(dataStream.readUTF())
                }

                else -> throw IllegalStateException()
            }
        }
    }
}
