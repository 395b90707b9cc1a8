/*
 * Implements a PhpDoc return tag with no behaviour of its own; its stub constructor fixes the
 * element type to phpDocReturn, whereas the link and property tags use phpDocTag.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;

public class PhpDocReturnTagImpl extends PhpDocTagImpl implements PhpDocReturnTag {
  public PhpDocReturnTagImpl(ASTNode node) {super(node);}

  public PhpDocReturnTagImpl(PhpDocTagStub stub) {
    super(stub, PhpDocStubElementTypes.phpDocReturn);
  }
}
