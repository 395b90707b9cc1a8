/*
 * Maps PHPDoc comment stubs to and from the stub stream under the DOC_COMMENT element type. The
 * stub holds only its parent and element type, so nothing is written and nothing is read back.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs

import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream
import com.intellij.psi.tree.IElementType
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment
import com.jetbrains.php.lang.psi.stubs.PhpStubSerializer

class PhpDocCommentStubSerializer : PhpStubSerializer<PhpDocComment, PhpDocCommentStub>() {

  override fun serialize(stub: PhpDocCommentStub, dataStream: StubOutputStream) {
  }

  /**
   * Reads no bytes, matching the empty serialize. If one side reads or writes data the other does
   * not, later stubs in the same stream are read from the wrong position.
   */
  override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>?): PhpDocCommentStub {
    return PhpDocCommentStubImpl(parentStub, PhpDocElementTypes.DOC_COMMENT)
  }

  override fun getElementType(): IElementType {
    return PhpDocElementTypes.DOC_COMMENT
  }
}
