/*
 * Lists the classes named in an extends clause as the ClassReference children of the clause node.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * The extends list of a class or interface.
 */
public class ExtendsListImpl extends PhpASTElementImpl implements ExtendsList {
  public ExtendsListImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull List<ClassReference> getReferenceElements() {
    // In source order: several entries when an interface extends many, and an empty list when
    // there are none.
    return PsiTreeUtil.getChildrenOfTypeAsList(this, ClassReference.class);
  }
}
