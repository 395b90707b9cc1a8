// Stand-in for the platform's ReferenceRange: where a reference stands in its element.
package com.intellij.psi;

public final class ReferenceRange {
  private ReferenceRange() {
  }

  /** Whether the offset in the reference's element lies in the reference's range (its ends included). */
  public static boolean containsOffsetInElement(PsiReference reference, int offsetInElement) {
    return reference.getRangeInElement().containsOffset(offsetInElement);
  }
}
