/*
 * Turns PHP class stubs into a byte stream and back, and records them in the class, interface,
 * trait and inheritance indexes. serialize and deserialize must keep one fixed order: name,
 * namespace, flags, superclass, interfaces, traits, mixins, deprecated-since version, constructor
 * field records, deprecation info, backed enum type. If one method adds or moves a field and the
 * other does not, every later read is misaligned.
 */
package com.jetbrains.php.lang.psi.stubs

import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.stubs.IndexSink
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream
import com.intellij.psi.tree.IElementType
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassIndex
import com.jetbrains.php.lang.psi.stubs.indexes.PhpInheritanceIndex
import com.jetbrains.php.lang.psi.stubs.indexes.PhpInterfaceIndex
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTraitFqnIndex
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTraitIndex

class PhpClassStubSerializer : PhpStubSerializer<PhpClass, PhpClassStub>() {

  override fun getElementType(): IElementType = PhpElementTypes.CLASS

  override fun serialize(stub: PhpClassStub, dataStream: StubOutputStream) {
    dataStream.writeName(stub.name)
    dataStream.writeName(stub.namespaceName)
    dataStream.writeShort(stub.flags.toInt())
    dataStream.writeName(stub.superclass)
    writeStringArray(dataStream, stub.interfaces)
    writeStringArray(dataStream, stub.traits)
    writeStringArray(dataStream, stub.mixins)
    dataStream.writeName(stub.deprecatedSinceVersion)

    val constructorFields = stub.constructionFieldsStubData
    // The count comes first, so deserialize knows how many six-part records follow.
    dataStream.writeInt(constructorFields.size)
    for (datum in constructorFields) {
      dataStream.writeInt(datum.range.startOffset)
      dataStream.writeInt(datum.range.endOffset)
      dataStream.writeName(datum.name)
      writePhpType(dataStream, datum.type)
      dataStream.writeBoolean(datum.isDynamic)
      // The init place is stored as its ordinal, so reordering the PhpDynamicFieldInitPlace
      // entries changes the meaning of stubs that are already stored.
      dataStream.writeInt(datum.initPlace.ordinal)
    }
    PhpDeprecationAttributeOwner.PhpDeprecationInfo.write(stub.deprecationInfo, dataStream)
    writePhpType(dataStream, stub.backedEnumType)
  }

  override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>): PhpClassStub {
    val name = dataStream.readName()
    val namespaceName = dataStream.readName()
    val flags = dataStream.readShort()
    // readNameString gives a plain string here, while name and namespace are read with readName;
    // both read back what writeName wrote.
    val superClassName = dataStream.readNameString()
    val interfaceNames = readStringArray(dataStream)
    val traits = readStringArray(dataStream)
    val mixins = readStringArray(dataStream)
    val deprecatedSinceVersionRef = dataStream.readName()


    // The slots are nullable by type, but the loop fills every index from 0 to size-1. For size 3
    // it reads three records, each made of start, end, name, type, dynamic flag and place.
    val fieldData: Array<PhpClassStub.PhpConstructorFieldStubData?>
    val size = dataStream.readInt()
    if (size == 0) {
      fieldData = arrayOfNulls(0)
    }
    else {
      fieldData = arrayOfNulls(size)
      for (i in 0..<size) {
        val start = dataStream.readInt()
        val end = dataStream.readInt()
        val text = dataStream.readNameString()
        val type = readPhpType(dataStream)
        val dynamic = dataStream.readBoolean()
        // The stored ordinal indexes entries directly, so an ordinal outside the enum range
        // throws.
        val place = PhpClass.PhpDynamicFieldInitPlace.entries[dataStream.readInt()]
        // The constructor takes name and type before the range, which is not the write order. The
        // two offsets are joined back into one TextRange.
        fieldData[i] = PhpClassStub.PhpConstructorFieldStubData(text, type, TextRange.create(start, end), dynamic, place)
      }
    }

    val deprecationInfo = PhpDeprecationAttributeOwner.PhpDeprecationInfo.read(dataStream)

    val enumBackedType = readPhpType(dataStream)

    return PhpClassStubImpl(parentStub,
                            getElementType(),
                            name,
                            namespaceName,
                            flags,
                            superClassName,
                            interfaceNames,
                            traits,
                            mixins,
                            deprecatedSinceVersionRef,
                            fieldData,
                            deprecationInfo, enumBackedType)
  }

  override fun indexStub(stub: PhpClassStub, sink: IndexSink) {
    val name = stub.name
    if (name != null) {
      // A named stub goes into exactly one of the three name indexes. Interface is checked before
      // trait, so a stub flagged as both lands in the interface index.
      val index = when {
        stub.isInterface -> PhpInterfaceIndex.KEY
        stub.isTrait -> PhpTraitIndex.KEY
        else -> PhpClassIndex.KEY
      }

      sink.occurrence(index, StringUtil.toLowerCase(name))
    }

    // The superclass and every interface name go lowercased into the inheritance index, so a
    // search by parent name finds this class.
    stub.superclass?.let {
      sink.occurrence(PhpInheritanceIndex.KEY, StringUtil.toLowerCase(it))
    }

    for (superName in stub.interfaces) {
      sink.occurrence(PhpInheritanceIndex.KEY, StringUtil.toLowerCase(superName))
    }

    // Traits also get a fully qualified key, joined from namespace and name, which keeps the
    // original case.
    if (stub.isTrait && name != null) {
      sink.occurrence(PhpTraitFqnIndex.KEY, PhpLangUtil.concat(stub.namespaceName, name))
    }
  }
}
