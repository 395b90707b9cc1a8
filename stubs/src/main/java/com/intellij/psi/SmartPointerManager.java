// Stand-in for the platform's SmartPointerManager: makes smart pointers to elements.
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public class SmartPointerManager {
  private static final SmartPointerManager INSTANCE = new SmartPointerManager();

  public static SmartPointerManager getInstance(Project project) {
    // One instance serves every project here; the platform keeps one per project.
    return INSTANCE;
  }

  public static <E extends PsiElement> SmartPsiElementPointer<E> createPointer(E element) {
    return new SmartPsiElementPointer<>(element);
  }

  /** A pointer to the element of that file (the element knows its file here). */
  public <E extends PsiElement> SmartPsiElementPointer<E> createSmartPsiElementPointer(E element, PsiFile containingFile) {
    return createPointer(element);
  }

  public <E extends PsiElement> SmartPsiElementPointer<E> createSmartPsiElementPointer(E element) {
    return createPointer(element);
  }

  /** A pointer to a range of the file that follows the file's edits. */
  public SmartPsiFileRange createSmartPsiFileRangePointer(PsiFile file, com.intellij.openapi.util.TextRange range) {
    return new SmartPsiFileRange(file, range);
  }

  /** Lets go of a pointer (pointers here hold their element directly: nothing is kept for them). */
  public void removePointer(SmartPsiElementPointer<?> pointer) {
  }
}
