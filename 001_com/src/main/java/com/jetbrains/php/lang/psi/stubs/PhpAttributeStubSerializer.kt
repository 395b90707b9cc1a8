/*
 * Writes, reads and indexes stubs for PHP attributes. serialize writes the fully qualified name
 * and then the argument list, and deserialize must read them back in that same order into a new
 * PhpAttributeStubImpl. Each argument is stored as its name followed by its value through the
 * expected-arguments externalizer. The whole list goes through one collection externalizer that
 * both directions share. indexStub records the lowercased name, so lookups by attribute name
 * ignore case.
 */
package com.jetbrains.php.lang.psi.stubs

import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.stubs.IndexSink
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream
import com.intellij.psi.tree.IElementType
import com.intellij.util.SmartList
import com.intellij.util.io.DataExternalizer
import com.intellij.util.io.EnumeratorStringDescriptor
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.PhpAttribute
import com.jetbrains.php.lang.psi.stubs.indexes.PhpAttributeIndex
import com.jetbrains.php.lang.psi.stubs.indexes.PhpCollectionExternalizer
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgumentsIndex

import java.io.DataInput
import java.io.DataOutput

class PhpAttributeStubSerializer : PhpStubSerializer<PhpAttribute, PhpAttributeStub>() {

  override fun getElementType(): IElementType = PhpElementTypes.ATTRIBUTE

  override fun indexStub(stub: PhpAttributeStub, sink: IndexSink) {
    // When lowercasing the fqn gives null, the elvis returns from the method and nothing is
    // recorded in the index.
    sink.occurrence(PhpAttributeIndex.KEY, StringUtil.toLowerCase(stub.fqn) ?: return)
  }

  override fun serialize(stub: PhpAttributeStub, dataStream: StubOutputStream) {
    dataStream.writeName(stub.fqn)
    VALUE_EXTERNALIZER.save(dataStream, stub.arguments)
  }

  override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>): PhpAttributeStub = PhpAttributeStubImpl(
    parentStub,
    PhpElementTypes.ATTRIBUTE,
    dataStream.readName(),
    ArrayList(VALUE_EXTERNALIZER.read(dataStream)))

  private companion object {

    // Per-argument format: the name through the enumerated string descriptor, then the value; read
    // must take them in the same order or every later argument is misread.
    private val EXTERNALIZER: DataExternalizer<PhpAttribute.PhpAttributeArgument> = object : DataExternalizer<PhpAttribute.PhpAttributeArgument> {

      override fun save(out: DataOutput, value: PhpAttribute.PhpAttributeArgument) {
        EnumeratorStringDescriptor.INSTANCE.save(out, value.name)
        PhpExpectedFunctionArgumentsIndex.EXTERNALIZER.save(out, value.argument)
      }

      override fun read(input: DataInput): PhpAttribute.PhpAttributeArgument {
        val name = EnumeratorStringDescriptor.INSTANCE.read(input)
        val argument = PhpExpectedFunctionArgumentsIndex.EXTERNALIZER.read(input)
        return PhpAttribute.PhpAttributeArgument(name, argument)
      }
    }

    // The factory gets the stored element count. A count of 1 gets a SmartList, and any other
    // count gets an ArrayList sized to that count; for 4 arguments that is ArrayList(4).
    val VALUE_EXTERNALIZER = PhpCollectionExternalizer(EXTERNALIZER) { size -> if (size == 1) SmartList() else ArrayList(size) }
  }
}
