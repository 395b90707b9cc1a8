// Stand-in for the platform's PsiStructureViewFactory (extension "com.intellij.lang.psiStructureViewFactory", by
// language): what makes the structure view of a file of the language.
package com.intellij.lang;

import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.psi.PsiFile;

public interface PsiStructureViewFactory {
  StructureViewBuilder getStructureViewBuilder(PsiFile psiFile);
}
