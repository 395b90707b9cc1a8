// Stand-in for the platform's TemplateLanguageStructureViewBuilder: the structure view of a template file. The
// platform joins the template language's view with that of the data language around it; no data language has a
// structure view here, so the view is the template language's model.
package com.intellij.ide.structureView.impl;

import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

import java.util.function.BiFunction;

public abstract class TemplateLanguageStructureViewBuilder extends TreeBasedStructureViewBuilder {
  public static TemplateLanguageStructureViewBuilder create(PsiFile file, BiFunction<? super PsiFile, ? super Editor, ? extends StructureViewModel> modelFactory) {
    return new TemplateLanguageStructureViewBuilder() {
      @Override
      public StructureViewModel createStructureViewModel(Editor editor) {
        return modelFactory.apply(file, editor);
      }
    };
  }
}
