/*
 * Builds the structure view for Smarty files on top of the platform's template-language builder,
 * which combines it with the views of the other languages in the file. The Smarty part is a model
 * rooted at a tree element for the whole file.
 */
package com.jetbrains.smarty;

import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.ide.structureView.StructureViewModelBase;
import com.intellij.ide.structureView.impl.TemplateLanguageStructureViewBuilder;
import com.intellij.lang.PsiStructureViewFactory;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public final class SmartyStructureViewFactory implements PsiStructureViewFactory {
    @Override
    public StructureViewBuilder getStructureViewBuilder(@NotNull final PsiFile psiFile) {
        return TemplateLanguageStructureViewBuilder.create(
            psiFile,
            (psi, editor) -> new StructureViewModelBase(psiFile, editor, new SmartyStructureViewTreeElement(psiFile))
        );
    }
}
