/*
 * An attribute group exposes its attributes as its PhpAttribute direct children, and dispatches
 * itself to the visitor as an attribute list.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import java.util.Collection;
import org.jetbrains.annotations.NotNull;

/**
 * "#[A, B(1)]": the attributes of one group.
 */
public class PhpAttributesListImpl extends PhpPsiElementImpl implements PhpAttributesList {
  public PhpAttributesListImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull Collection<@NotNull PhpAttribute> getAttributes() {
    // In source order: "#[A, B(1)]" gives two entries, and an empty group gives none.
    return PsiTreeUtil.getChildrenOfTypeAsList(this, PhpAttribute.class);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpAttributesList(this);
  }
}
