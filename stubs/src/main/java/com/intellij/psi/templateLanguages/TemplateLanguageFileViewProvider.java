// Stand-in for the platform's TemplateLanguageFileViewProvider: a view provider of a template file, which also gives
// the language of the text around the template's code.
package com.intellij.psi.templateLanguages;

import com.intellij.lang.Language;
import com.intellij.psi.FileViewProvider;

public interface TemplateLanguageFileViewProvider extends FileViewProvider {
  Language getTemplateDataLanguage();
}
