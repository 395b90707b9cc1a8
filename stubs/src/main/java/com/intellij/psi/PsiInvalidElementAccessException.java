// Stand-in for the platform's PsiInvalidElementAccessException: thrown when a dropped element is used.
package com.intellij.psi;

public class PsiInvalidElementAccessException extends RuntimeException {
  public PsiInvalidElementAccessException(PsiElement element) {
    this(element, "Element is not valid");
  }

  public PsiInvalidElementAccessException(PsiElement element, String message) {
    super(message + ": " + (element == null ? "null" : element.getClass().getName()));
  }
}
