/*
 * Lists the interfaces named in a class's implements clause as the ClassReference children of the
 * clause node.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * The implements list of a class.
 */
public class ImplementsListImpl extends PhpASTElementImpl implements ImplementsList {
  public ImplementsListImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull List<ClassReference> getReferenceElements() {
    // One entry per direct ClassReference child, in source order; empty when the clause names
    // none.
    return PsiTreeUtil.getChildrenOfTypeAsList(this, ClassReference.class);
  }
}
