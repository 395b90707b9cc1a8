// Stand-in for the platform's PsiWhiteSpace: whitespace between tokens.
package com.intellij.psi;

public interface PsiWhiteSpace extends PsiElement {
}
