/*
 * Stub serializer for class field lists that stores nothing: serialize writes no bytes, and
 * deserialize creates a PhpClassFieldListStubImpl under the parent with element type CLASS_FIELDS.
 * Here the parent stub parameter is declared nullable.
 */
package com.jetbrains.php.lang.psi.stubs

import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream
import com.intellij.psi.tree.IElementType
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList

class PhpClassFieldsListStubSerializer : PhpStubSerializer<PhpClassFieldsList, PhpClassFieldsListStub>() {

  override fun getElementType(): IElementType = PhpElementTypes.CLASS_FIELDS

  override fun serialize(stub: PhpClassFieldsListStub, dataStream: StubOutputStream) {}

  override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>?): PhpClassFieldsListStub =
    PhpClassFieldListStubImpl(parentStub, PhpElementTypes.CLASS_FIELDS)
}
