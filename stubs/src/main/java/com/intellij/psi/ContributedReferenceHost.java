// Stand-in for the platform's ContributedReferenceHost: an element whose references come from the registered reference
// contributors.
package com.intellij.psi;

public interface ContributedReferenceHost extends PsiElement {
}
