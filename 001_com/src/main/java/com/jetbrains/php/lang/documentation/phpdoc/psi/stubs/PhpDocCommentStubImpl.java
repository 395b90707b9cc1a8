/*
 * Stub for a PhpDoc comment that stores nothing beyond its parent and element type, so it only
 * marks where a doc comment sits in the stub tree.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.stubs.PhpStubBase;

public class PhpDocCommentStubImpl extends PhpStubBase<PhpDocComment> implements PhpDocCommentStub {

  public PhpDocCommentStubImpl(StubElement parent, IElementType elementType) {
    super(parent, elementType);
  }
}
