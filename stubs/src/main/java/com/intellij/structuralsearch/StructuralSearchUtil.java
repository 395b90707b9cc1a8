// Stand-in for the platform's StructuralSearchUtil: what structural search takes for an identifier.
package com.intellij.structuralsearch;

import com.intellij.psi.PsiElement;

public final class StructuralSearchUtil {
  private StructuralSearchUtil() {
  }

  /** A leaf whose text is a name (a PHP variable's $ allowed before it). */
  public static boolean isIdentifier(PsiElement element) {
    if (element == null || element.getFirstChild() != null) return false;
    String text = element.getText();
    String name = text.startsWith("$") ? text.substring(1) : text;
    return !name.isEmpty() && Character.isJavaIdentifierStart(name.charAt(0)) && name.chars().allMatch(Character::isJavaIdentifierPart);
  }
}
