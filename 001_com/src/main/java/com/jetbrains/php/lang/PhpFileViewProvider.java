package com.jetbrains.php.lang;

import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SingleRootFileViewProvider;
import com.intellij.psi.templateLanguages.TemplateDataLanguageMappings;

import org.jetbrains.annotations.NotNull;

/**
 * The view of a PHP file: PHP code, with the text outside the PHP tags in the file's template data language.
 */
public class PhpFileViewProvider extends SingleRootFileViewProvider {
  public PhpFileViewProvider(@NotNull PsiManager manager, @NotNull VirtualFile virtualFile, boolean physical) {
    // PHP is always the root language. The template text gets its language from
    // getTemplateDataLanguage, not from a second root.
    super(manager, virtualFile, physical, PhpLanguage.INSTANCE);
  }

  /** The language the project maps the file's template text to; HTML when it maps none. */
  public static @NotNull Language getTemplateDataLanguage(@NotNull VirtualFile virtualFile, @NotNull Project project) {
    Language dataLang = TemplateDataLanguageMappings.getInstance(project).getMapping(virtualFile);
    // A file with no mapping set in the project gets HTML.
    return dataLang == null ? HtmlFileType.INSTANCE.getLanguage() : dataLang;
  }
}
