package com.jetbrains.php.lang.annotator;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;

import org.jetbrains.annotations.NotNull;

/**
 * In a "[...]" destructuring, writes a nested "list(a, b)" the same way: "[a, b]" (the two styles cannot be mixed).
 */
public class PhpReplaceWithArrayQuickFix extends PsiUpdateModCommandAction<PsiElement> {
  public PhpReplaceWithArrayQuickFix(@NotNull PsiElement listEntry) {
    super(listEntry);
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.replace.with", "[]");
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement listEntry, @NotNull ModPsiUpdater updater) {
    String text = listEntry.getText();
    // The first "(" and the last ")" bound the items, so nested parentheses stay inside: "list($a,
    // $b)" gives "$a, $b".
    int open = text.indexOf('('), close = text.lastIndexOf(')');
    // With no parentheses, or with ")" before "(", the entry is left as it is.
    if (open < 0 || close < open) return;
    // the outer array's first value of "[[a, b]] = $x;" is the entry "[a, b]"
    PsiElement entry = PhpPsiElementFactory.createFromText(context.project(), PhpElementTypes.ARRAY_VALUE,
                                                           "[[" + text.substring(open + 1, close) + "]] = $x;");
    // Nothing changes when the sample does not parse.
    if (entry != null) listEntry.replace(entry);
  }
}
