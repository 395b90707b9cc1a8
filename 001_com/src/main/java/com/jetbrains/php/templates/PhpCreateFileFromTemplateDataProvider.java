package com.jetbrains.php.templates;

import com.intellij.psi.PsiDirectory;
import org.jetbrains.annotations.NotNull;

import java.util.Properties;

/**
 * What a new PHP file is made from: the file template, the file's path under a base directory and the template's
 * attributes (a dialog's answers, or fixed values).
 */
public interface PhpCreateFileFromTemplateDataProvider {
  /**
   * The name the template is looked up by.
   */
  @NotNull
  String getTemplateName();

  /**
   * The new file's path relative to {@link #getBaseDirectory()}, with its name.
   */
  @NotNull
  String getFilePath();

  @NotNull
  PsiDirectory getBaseDirectory();

  /**
   * The template's attributes, given the directory where the file is made.
   */
  @NotNull
  Properties getProperties(@NotNull PsiDirectory directory);
}
