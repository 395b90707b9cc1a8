/*
 * Collects into the caller's set every file that the include expressions of a PHP file resolve to,
 * by walking the file's whole PSI tree with a recursive visitor.
 */
package com.jetbrains.php.navigation;

import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class IncludedToPhpFilesContributor implements RelatedToPhpFilesContributor {

  @Override
  public void fillRelatedFiles(final @NotNull PhpFile phpFile, final @NotNull Set<PsiFile> resultSet) {
    phpFile.accept(new PhpRecursiveElementVisitor() {

      @Override
      public void visitPhpInclude(Include include) {

        PsiFile includedFile = include.getIncludedFile();
        // Includes whose target cannot be resolved give null and are skipped, and the set drops
        // any file reached by more than one include.
        if (includedFile != null) {
          resultSet.add(includedFile);
        }

      }

    });
  }
}
