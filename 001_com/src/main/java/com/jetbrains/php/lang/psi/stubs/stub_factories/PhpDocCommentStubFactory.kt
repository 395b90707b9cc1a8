/*
 * Decides which PHPDoc comments get stubs and converts between comment and stub. shouldCreateStub
 * runs on the AST node to filter out some comments. For the rest, createStub stores just the
 * parent and the DOC_COMMENT type, and createPsi wraps the stub in a PhpDocCommentImpl.
 */
package com.jetbrains.php.lang.psi.stubs.stub_factories

import com.intellij.lang.ASTNode
import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubElementFactory
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocCommentImpl
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocCommentStub
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocCommentStubImpl

class PhpDocCommentStubFactory : StubElementFactory<PhpDocCommentStub, PhpDocComment> {
  override fun createStub(psi: PhpDocComment, parentStub: StubElement<out PsiElement>?): PhpDocCommentStub {
    return PhpDocCommentStubImpl(parentStub, PhpDocElementTypes.DOC_COMMENT)
  }

  // Comments that hold nothing but a noinspection tag get no stub.
  override fun shouldCreateStub(node: ASTNode): Boolean {
    // The check needs the PSI element, so it is taken from the node before any stub exists.
    val psi = node.psi
    // The cast assumes this factory is only consulted for doc-comment nodes, since any other PSI
    // type would throw.
    return !PhpDocUtil.hasOnlyNoInspectionTag((psi as PhpDocComment))
  }

  override fun createPsi(stub: PhpDocCommentStub): PhpDocComment {
    return PhpDocCommentImpl(stub)
  }
}
