package com.jetbrains.php.lang.inspections.suppression;

import com.intellij.codeInspection.SuppressionUtil;
import com.jetbrains.php.PhpBundle;

import org.jetbrains.annotations.NotNull;

/**
 * Suppresses every inspection for the whole file ("@noinspection ALL" at its start), in place of the inspections a
 * suppression there names.
 */
public class PhpSuppressAllForFileCommentFix extends PhpSuppressForFileCommentFix {
  public PhpSuppressAllForFileCommentFix() {
    // The true flag marks ALL as replacing the ids a suppression at the start of the file already
    // lists, instead of joining them.
    super(SuppressionUtil.ALL, true);
  }

  @Override
  public @NotNull String getText() {
    return PhpBundle.message("suppress.all.for.file");
  }
}
