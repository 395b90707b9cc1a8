package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramProvider;
import com.intellij.psi.PsiElement;

import java.util.Objects;

/**
 * A node of a PHP diagram: a class or a (collapsed) directory. Nodes of one element are equal, so a node built again
 * when the model is refreshed stands for the one built before.
 */
public class PhpUmlNode implements DiagramNode<PsiElement> {
  private final PsiElement myElement;
  private final DiagramProvider<PsiElement> myProvider;

  public PhpUmlNode(PsiElement element, DiagramProvider<PsiElement> provider) {
    myElement = element;
    myProvider = provider;
  }

  @Override
  public PsiElement getIdentifyingElement() {
    return myElement;
  }

  @Override
  public DiagramProvider<PsiElement> getProvider() {
    return myProvider;
  }

  @Override
  public String getTooltip() {
    // Asks the provider's element manager each time, so the tooltip follows changes to the
    // element.
    return myProvider.getElementManager().getNodeTooltip(myElement);
  }

  @Override
  public boolean equals(Object o) {
    // Only the element counts. The provider is ignored, so nodes of one element from different
    // providers are equal.
    return o instanceof PhpUmlNode && Objects.equals(myElement, ((PhpUmlNode)o).myElement);
  }

  @Override
  public int hashCode() {
    // Null-safe, in step with the null-tolerant equals above.
    return Objects.hashCode(myElement);
  }
}
