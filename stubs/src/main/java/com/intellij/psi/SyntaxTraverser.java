// Stand-in for the platform's SyntaxTraverser: walks of a PSI subtree.
package com.intellij.psi;

import com.intellij.util.containers.JBIterable;

import java.util.ArrayList;
import java.util.List;

public final class SyntaxTraverser<T> {
  private final PsiElement myRoot;

  private SyntaxTraverser(PsiElement root) {
    myRoot = root;
  }

  public static SyntaxTraverser<PsiElement> psiTraverser(PsiElement root) {
    return new SyntaxTraverser<>(root);
  }

  /** The root and every element under it, each after its children. */
  public JBIterable<PsiElement> postOrderDfsTraversal() {
    return new JBIterable<>(() -> {
      List<PsiElement> result = new ArrayList<>();
      collect(myRoot, result);
      return result.iterator();
    }) {
    };
  }

  private static void collect(PsiElement element, List<PsiElement> result) {
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) collect(child, result);
    result.add(element);
  }
}
