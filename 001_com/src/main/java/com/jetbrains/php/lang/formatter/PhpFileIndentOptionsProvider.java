package com.jetbrains.php.lang.formatter;

import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.FileIndentOptionsProvider;
import com.intellij.psi.codeStyle.PsiBasedFileIndentOptionsProvider;
import com.intellij.psi.templateLanguages.OuterLanguageElement;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.psi.PhpFile;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpFileIndentOptionsProvider extends PsiBasedFileIndentOptionsProvider {

  @Override
  public @Nullable CommonCodeStyleSettings.IndentOptions getIndentOptionsByPsiFile(@NotNull CodeStyleSettings settings, @NotNull PsiFile file) {
    if (file instanceof PhpFile) {
      PsiFile templateFile = getTemplateFile(file);
      if (templateFile != null) {
        // Only providers used on full reformat are asked, itself excluded; the first non-null
        // answer in extension-list order wins.
        return FileIndentOptionsProvider.EP_NAME.getExtensionList().stream()
          .filter(p -> p.useOnFullReformat() &&
                       !(p instanceof PhpFileIndentOptionsProvider) &&
                       (p instanceof PsiBasedFileIndentOptionsProvider))
          .map(p -> (PsiBasedFileIndentOptionsProvider)p)
          .map(p -> p.getIndentOptionsByPsiFile(settings, templateFile))
          .filter(Objects::nonNull)
          .findFirst()
          .orElseGet(() -> settings.getCommonSettings(templateFile.getLanguage()).getIndentOptions());
      }
    }
    return null;
  }

  private static @Nullable PsiFile getTemplateFile(@NotNull PsiFile file) {
    FileViewProvider fileViewProvider = file.getViewProvider();
    List<PsiFile> allFiles = fileViewProvider.getAllFiles();
    // The first qualifying file in getAllFiles order is returned.
    for (PsiFile rootFile : allFiles) {
      if (!(rootFile instanceof PhpFile) && !containsOnlyWhitespaceAndPhpElements(file.getViewProvider(), rootFile)) {
        return rootFile;
      }
    }
    return null;
  }

  /**
   * Checks recursively whether an element holds nothing but whitespace and places taken by PHP
   * code. Invalid or zero-length elements count as empty.
   */
  private static boolean containsOnlyWhitespaceAndPhpElements(@NotNull FileViewProvider viewProvider, @NotNull PsiElement element) {
    if (!element.isValid()) return true;

    if (element.getTextLength() == 0) {
      return true;
    }

    if (element.getFirstChild() == null) {
      // A leaf standing for another language's text counts only when the view provider finds a PHP
      // element at its start offset.
      if (element instanceof OuterLanguageElement) {
        PsiElement phpElement = viewProvider.findElementAt(element.getTextRange().getStartOffset(), PhpLanguage.INSTANCE);
        return phpElement != null;
      }
      // Any other leaf passes only if it is whitespace.
      return element instanceof PsiWhiteSpace;
    }

    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      // A single child that fails makes the whole element fail.
      if (!containsOnlyWhitespaceAndPhpElements(viewProvider, child)) {
        return false;
      }
    }

    return true;
  }
}
