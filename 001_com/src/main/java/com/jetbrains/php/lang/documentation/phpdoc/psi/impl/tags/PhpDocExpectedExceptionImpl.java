/*
 * PSI element for a PHPDoc expected exception tag, created either from a parsed AST node or from a
 * stub of the shared phpDocTag stub type. All of its behaviour comes from PhpDocTagImpl.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocExpectedExceptionTag;

public class PhpDocExpectedExceptionImpl extends PhpDocTagImpl implements PhpDocExpectedExceptionTag {

  public PhpDocExpectedExceptionImpl(ASTNode node) {
    super(node);
  }

  public PhpDocExpectedExceptionImpl(PhpDocTagStub stub) {
    super(stub, PhpDocStubElementTypes.phpDocTag);
  }
}
