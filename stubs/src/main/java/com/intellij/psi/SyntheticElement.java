// Stand-in for the platform's SyntheticElement: marks an element that is not written in any file.
package com.intellij.psi;

public interface SyntheticElement extends PsiElement {
}
