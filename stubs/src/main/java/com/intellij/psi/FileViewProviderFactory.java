// Stand-in for the platform's FileViewProviderFactory: makes the view provider of a file read in a language
// (registered per language under lang.fileViewProviderFactory; PsiManager asks it before making its own).
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;

public interface FileViewProviderFactory {
  FileViewProvider createFileViewProvider(VirtualFile file, Language language, PsiManager manager, boolean eventSystemEnabled);
}
