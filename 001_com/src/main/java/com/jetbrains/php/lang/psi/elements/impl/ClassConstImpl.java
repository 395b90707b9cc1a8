/*
 * Field variant for class constants: it always reports constant and never readonly, and its
 * declared type is the nearest preceding `PhpClassConstantType` sibling.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClassConstantType;
import com.jetbrains.php.lang.psi.stubs.PhpFieldStub;

import org.jetbrains.annotations.Nullable;

public class ClassConstImpl extends FieldImpl {
  public ClassConstImpl(ASTNode node) {
    super(node);
  }

  public ClassConstImpl(PhpFieldStub stub, IElementType type) {
    super(stub, type);
  }

  @Override
  public boolean isConstant() {
    return true;
  }

  @Override
  public boolean isReadonly() {
    return false;
  }

  @Nullable
  @Override
  public PhpClassConstantType getTypeDeclaration() {
    // The type node precedes the constant in the tree; null when no such sibling is found.
    return (PhpClassConstantType)PhpPsiUtil.getPrevSiblingByCondition(this, PhpClassConstantType.class::isInstance);
  }
}
