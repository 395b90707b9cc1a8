// Stand-in for the platform's PsiRecursiveVisitor: marks a visitor that walks into children.
package com.intellij.psi;

public interface PsiRecursiveVisitor {
}
