/*
 * PSI implementation of a PhpDoc throws tag that adds no behaviour of its own and only supplies
 * both construction paths, from a parsed AST node or from a stub.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocThrowsTag;

public class PhpDocThrowsTagImpl extends PhpDocTagImpl implements PhpDocThrowsTag {
  public PhpDocThrowsTagImpl(ASTNode node) {
    super(node);
  }

  public PhpDocThrowsTagImpl(PhpDocTagStub stub) {
    // Stub-based instances are tied to the phpDocThrows element type.
    super(stub, PhpDocStubElementTypes.phpDocThrows);
  }
}
