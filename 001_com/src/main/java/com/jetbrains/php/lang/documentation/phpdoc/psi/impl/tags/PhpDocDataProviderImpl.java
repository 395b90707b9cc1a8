/*
 * PSI element for a PHPDoc data provider tag, created either from a parsed AST node or from a stub
 * of the shared phpDocTag stub type. All of its behaviour comes from PhpDocTagImpl.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocDataProviderTag;

public class PhpDocDataProviderImpl extends PhpDocTagImpl implements PhpDocDataProviderTag {

  public PhpDocDataProviderImpl(ASTNode node) {
    super(node);
  }

  public PhpDocDataProviderImpl(PhpDocTagStub stub) {
    super(stub, PhpDocStubElementTypes.phpDocTag);
  }
}
