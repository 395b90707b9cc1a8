package com.jetbrains.php.lang.documentation.phpdoc.parser;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocElementType;

/**
 * The PhpDoc node types that stubs are kept for. DOC_COMMENT is the doc comment itself, a token of the PHP
 * lexer whose text the PhpDoc parser parses into its tags.
 */
public interface PhpDocStubElementTypes {
  /**
   * Lazy-parseable: the PHP lexer makes the comment one token, and its tags are parsed only when
   * its tree is asked for.
   */
  IElementType DOC_COMMENT = new PhpDocCommentElementType();
  IElementType phpDocTag = new PhpDocElementType("phpDocTag");
  IElementType phpDocParam = new PhpDocElementType("phpDocParam");
  IElementType phpDocReturn = new PhpDocElementType("phpDocReturn");
  IElementType phpDocThrows = new PhpDocElementType("phpDocThrows");
  IElementType phpDocMixin = new PhpDocElementType("phpDocMixin");
  /**
   * In the parser only the method tag gets this type.
   */
  IElementType phpDocSpecialTag = new PhpDocElementType("phpDocSpecialTag");
  IElementType phpDocMethod = new PhpDocElementType("phpDocMethod");
  IElementType phpDocProperty = new PhpDocElementType("phpDocProperty");
}
