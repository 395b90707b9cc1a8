// Stand-in for the platform's PsiFileGist: data computed from a PSI file, kept until the file changes.
package com.intellij.util.gist;

import com.intellij.psi.PsiFile;

public interface PsiFileGist<Data> {
  Data getFileData(PsiFile file);
}
