// Stand-in for the platform's PsiBinaryFile: the PSI of a file of a binary file type (no text, no tree).
package com.intellij.psi;

public interface PsiBinaryFile extends PsiFile {
}
