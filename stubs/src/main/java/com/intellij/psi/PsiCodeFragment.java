// Stand-in for the platform's PsiCodeFragment: a piece of code typed outside any file (in a dialog field), parsed as a
// file of its own in the context of an element.
package com.intellij.psi;

public interface PsiCodeFragment extends PsiFile {
}
