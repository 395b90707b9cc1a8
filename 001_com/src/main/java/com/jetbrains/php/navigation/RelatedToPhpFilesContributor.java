package com.jetbrains.php.navigation;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.psi.PhpFile;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Adds the files related to a PHP file that "go to related" offers (registered as
 * {@code com.jetbrains.php.relatedToPhpFilesContributor}).
 */
public interface RelatedToPhpFilesContributor {
  ExtensionPointName<RelatedToPhpFilesContributor> EP_NAME = ExtensionPointName.create("com.jetbrains.php.relatedToPhpFilesContributor");

  /**
   * Adds to resultSet; because it is a set, a file added by several contributors appears once.
   */
  void fillRelatedFiles(@NotNull PhpFile phpFile, @NotNull Set<PsiFile> resultSet);
}
