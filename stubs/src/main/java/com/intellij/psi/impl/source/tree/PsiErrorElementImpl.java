// Stand-in for the platform's PsiErrorElementImpl: the PSI of an error node, with the parser's message.
package com.intellij.psi.impl.source.tree;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.TokenType;

public class PsiErrorElementImpl extends ASTWrapperPsiElement implements PsiErrorElement {
  public PsiErrorElementImpl(Node node) {
    super(node);
  }

  @Override
  public String getErrorDescription() {
    return ((Node)getNode()).myDescription;
  }

  @Override
  public void accept(PsiElementVisitor visitor) {
    visitor.visitErrorElement(this);
  }

  @Override
  public String toString() {
    return "PsiErrorElement:" + getErrorDescription();
  }

  /** The error node: an inner node of type ERROR_ELEMENT that keeps the message. */
  public static final class Node extends CompositeElement {
    private final String myDescription;

    public Node(String description) {
      super(TokenType.ERROR_ELEMENT);
      myDescription = description;
    }

    @Override
    protected PsiElement createPsiNoLock() {
      return new PsiErrorElementImpl(this);
    }
  }
}
