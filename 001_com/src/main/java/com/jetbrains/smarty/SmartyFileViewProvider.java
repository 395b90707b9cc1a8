/*
 * Provides the two PSI trees of a Smarty template: one for the Smarty markup and one for the
 * surrounding template data language. The data language comes from the project's per-file template
 * data mapping, defaults to HTML and is fixed at construction. cloneInner passes it on, so copies
 * keep the same pair of languages. createFile builds each tree from the parser definition for its
 * language and marks the data tree's content with the Smarty TEMPLATE_DATA element type.
 */
package com.jetbrains.smarty;

import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.LanguageSubstitutors;
import com.intellij.psi.MultiplePsiFilesPerDocumentFileViewProvider;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.templateLanguages.TemplateDataLanguageMappings;
import com.intellij.psi.templateLanguages.TemplateLanguage;
import com.intellij.psi.templateLanguages.TemplateLanguageFileViewProvider;
import com.jetbrains.smarty.lang.SmartyElementTypes;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SmartyFileViewProvider extends MultiplePsiFilesPerDocumentFileViewProvider implements TemplateLanguageFileViewProvider {
  private final Language myTemplateDataLanguage;

  public SmartyFileViewProvider(final PsiManager manager, final VirtualFile virtualFile, final boolean physical) {
    super(manager, virtualFile, physical);

    final Language dataLang = getTemplateDataLanguage(virtualFile, manager.getProject());
    // A mapped language that is itself a template language is replaced by plain text, so it is
    // never used as the data language. Any other language goes through language substitution for
    // this file.
    myTemplateDataLanguage = dataLang instanceof TemplateLanguage ? PlainTextLanguage.INSTANCE :
                             LanguageSubstitutors.getInstance().substituteLanguage(dataLang, virtualFile, manager.getProject());
  }

  public SmartyFileViewProvider(final PsiManager manager, final VirtualFile virtualFile, final boolean physical, final Language baseTemplateDataLanguage) {
    super(manager, virtualFile, physical);
    // Used for copies: the given language is kept as is, with no mapping lookup or substitution.
    myTemplateDataLanguage = baseTemplateDataLanguage;
  }


  @NotNull
  @Override
  public Language getBaseLanguage() {
    return SmartyLanguage.INSTANCE;
  }

  @NotNull
  @Override
  protected SmartyFileViewProvider cloneInner(@NotNull final VirtualFile fileCopy) {
    // The copy is created as non-physical and keeps the already resolved data language.
    return new SmartyFileViewProvider(getManager(), fileCopy, false, myTemplateDataLanguage);
  }

  @NotNull
  public Language getTemplateDataLanguage() {
    return myTemplateDataLanguage;
  }

  public static Language getTemplateDataLanguage(final VirtualFile virtualFile, Project project) {
    final Language dataLang = TemplateDataLanguageMappings.getInstance(project).getMapping(virtualFile);
    // Files with no mapping default to the HTML language.
    return dataLang == null ? HtmlFileType.INSTANCE.getLanguage() : dataLang;
  }

  @NotNull
  @Override
  public Set<Language> getLanguages() {
    // The insertion order keeps the base Smarty language first, ahead of the data language.
    return new LinkedHashSet<Language>(Arrays.asList(SmartyLanguage.INSTANCE, getTemplateDataLanguage()));
  }

  @Override
  protected PsiFile createFile(@NotNull final Language lang) {
    // Languages are compared by identity, and any language other than these two yields null. The
    // cast expects the data language's parser to return a PsiFileImpl.
    if (lang == getTemplateDataLanguage()) {
      final PsiFileImpl file = (PsiFileImpl) LanguageParserDefinitions.INSTANCE.forLanguage(lang).createFile(this);
      file.setContentElementType(SmartyElementTypes.TEMPLATE_DATA);
      return file;
    } else if (lang == getBaseLanguage()) {
      return LanguageParserDefinitions.INSTANCE.forLanguage(lang).createFile(this);
    }
    return null;
  }
}
