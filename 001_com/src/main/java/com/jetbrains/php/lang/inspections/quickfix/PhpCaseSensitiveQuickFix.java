/*
 * Abstract quick fix built on a PSI-update mod command; it keeps the resolved name, given when it
 * is constructed, for subclasses to apply.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.modcommand.PsiUpdateModCommandQuickFix;

public abstract class PhpCaseSensitiveQuickFix extends PsiUpdateModCommandQuickFix {
  public static final String NAME = "quickfix.case.sensitive.name";
  protected String myResolvedName;

  public PhpCaseSensitiveQuickFix(String resolvedName) {
    this.myResolvedName = resolvedName;
  }
}
