/*
 * Suppression quick fix whose container is the PHP file that holds the problem, so the suppression
 * it adds covers that whole file.
 */
package com.jetbrains.php.lang.inspections.suppression;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpFile;

import org.jetbrains.annotations.NotNull;

/**
 * Suppresses an inspection for the whole file, with a PHPDoc comment at its start.
 */
public class PhpSuppressForFileCommentFix extends AbstractPhpSuppressFix {
  public PhpSuppressForFileCommentFix(String toolId) {
    // The public form keeps any other suppression ids already there (false); the all-inspections
    // subclass passes true to replace them.
    this(toolId, false);
  }

  protected PhpSuppressForFileCommentFix(String toolId, boolean replaceOtherSuppressionIds) {
    super(toolId, replaceOtherSuppressionIds);
  }

  @Override
  public @NotNull String getText() {
    return PhpBundle.message("suppress.for.file");
  }

  @Override
  public PsiElement getContainer(PsiElement context) {
    // Gives null when there is no context, or when the context's file is not a PhpFile.
    return context == null ? null : context.getContainingFile() instanceof PhpFile file ? file : null;
  }
}
