// Stand-in for the platform's PsiExternalReferenceHost: marks an element that other plug-ins may contribute
// references to.
package com.intellij.model.psi;

import com.intellij.psi.PsiElement;

public interface PsiExternalReferenceHost extends PsiElement {
}
