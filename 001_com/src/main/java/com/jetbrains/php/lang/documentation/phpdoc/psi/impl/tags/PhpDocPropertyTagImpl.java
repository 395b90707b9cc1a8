/*
 * Implements a PhpDoc property tag whose one extra member returns its PhpDocProperty child. The
 * lookup goes through getStubChildOfType, so it can be answered from the stub tree, and it may
 * return null.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocPropertyTag;

public class PhpDocPropertyTagImpl extends PhpDocTagImpl implements PhpDocPropertyTag {
  public PhpDocPropertyTagImpl(ASTNode node) {super(node);}

  public PhpDocPropertyTagImpl(PhpDocTagStub stub) {
    super(stub, PhpDocStubElementTypes.phpDocTag);
  }

  @Override
  public PhpDocProperty getProperty() {
    return PsiTreeUtil.getStubChildOfType(this, PhpDocProperty.class);
  }
}
