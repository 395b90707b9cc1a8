package com.jetbrains.php.lang.inspections.suppression;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;

import org.jetbrains.annotations.NotNull;

/**
 * Suppresses an inspection for the statement (or named element) that holds the problem, with a PHPDoc comment before
 * it.
 */
public class PhpSuppressForStatementCommentFix extends AbstractPhpSuppressFix {
  public PhpSuppressForStatementCommentFix(String toolId) {
    // False, so this id is added beside any ids already listed in the comment before the
    // statement.
    super(toolId, false);
  }

  @Override
  public @NotNull String getText() {
    return PhpBundle.message("suppress.for.statement");
  }

  @Override
  public PsiElement getContainer(PsiElement context) {
    // The comment goes before the enclosing suppressible statement, which PhpSuppressionUtil
    // picks, not before the context element itself.
    return PhpSuppressionUtil.findEnclosingSuppressibleStatement(context);
  }
}
