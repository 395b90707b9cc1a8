// Stand-in for the platform's PsiRecursiveElementWalkingVisitor: walks the whole subtree, depth first,
// without deep recursion; stopWalking() ends the walk and skipping a child ends its subtree.
package com.intellij.psi;

import java.util.ArrayDeque;
import java.util.Deque;

public abstract class PsiRecursiveElementWalkingVisitor extends PsiElementVisitor implements PsiRecursiveVisitor {
  private boolean myStopped;
  private boolean myWalking;
  private Deque<PsiElement> myPending;

  @Override
  public void visitElement(PsiElement element) {
    if (myWalking) {
      // children of the element being visited are walked next
      PsiElement[] children = childrenOf(element);
      for (int i = children.length - 1; i >= 0; i--) myPending.push(children[i]);
      return;
    }
    myWalking = true;
    myStopped = false;
    myPending = new ArrayDeque<>();
    try {
      PsiElement[] children = childrenOf(element);
      for (int i = children.length - 1; i >= 0; i--) myPending.push(children[i]);
      while (!myPending.isEmpty() && !myStopped) {
        PsiElement next = myPending.pop();
        next.accept(this);
      }
    }
    finally {
      myWalking = false;
    }
  }

  private static PsiElement[] childrenOf(PsiElement element) {
    java.util.List<PsiElement> result = new java.util.ArrayList<>();
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) result.add(child);
    return result.toArray(PsiElement.EMPTY_ARRAY);
  }

  public void stopWalking() {
    myStopped = true;
  }
}
