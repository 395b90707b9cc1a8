/*
 * Stub serializer for class constant lists that stores no data: serialize writes nothing, and
 * deserialize builds a PhpClassFieldListStubImpl under the parent, tagged CLASS_CONSTANTS. It uses
 * the same stub type as the class fields serializer and differs only in the element type.
 */
package com.jetbrains.php.lang.psi.stubs

import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream
import com.intellij.psi.tree.IElementType
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList

class PhpClassConstantsListStubSerializer : PhpStubSerializer<PhpClassFieldsList, PhpClassFieldsListStub>() {

  override fun getElementType(): IElementType = PhpElementTypes.CLASS_CONSTANTS

  override fun serialize(stub: PhpClassFieldsListStub, dataStream: StubOutputStream) {}

  override fun deserialize(dataStream: StubInputStream,
                           parentStub: StubElement<*>,
  ): PhpClassFieldsListStub =
    PhpClassFieldListStubImpl(parentStub, PhpElementTypes.CLASS_CONSTANTS)
}
