// Stand-in for the platform's PsiFilter: picks the elements of a class (that accept takes) out of a tree, and tells when
// an element of one tree is the same as one of another.
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;

import java.util.ArrayList;
import java.util.List;

public class PsiFilter<T extends PsiElement> {
  private final Class<T> myClass;

  public PsiFilter(Class<T> filterClass) {
    myClass = filterClass;
  }

  public boolean accept(T element) {
    return true;
  }

  public boolean areEquivalent(T e1, T e2) {
    return e1.equals(e2);
  }

  /** The elements of the filter's class under the root (itself too) that it accepts, in the order of the text. */
  public List<T> collect(PsiElement root) {
    List<T> found = new ArrayList<>();
    root.accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        if (myClass.isInstance(element) && accept(myClass.cast(element))) found.add(myClass.cast(element));
        super.visitElement(element);
      }
    });
    return found;
  }
}
