/*
 * PSI element for a PHPDoc group tag, created from a parsed AST node or from a phpDocTag stub. It
 * adds nothing to the behaviour inherited from PhpDocTagImpl.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocGroupTag;

public class PhpDocGroupTagImpl extends PhpDocTagImpl implements PhpDocGroupTag {

  public PhpDocGroupTagImpl(ASTNode node) {
    super(node);
  }

  public PhpDocGroupTagImpl(PhpDocTagStub stub) {
    super(stub, PhpDocStubElementTypes.phpDocTag);
  }
}
