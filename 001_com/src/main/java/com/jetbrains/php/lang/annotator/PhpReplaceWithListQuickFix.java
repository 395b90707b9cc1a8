package com.jetbrains.php.lang.annotator;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SyntaxTraverser;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.NotNull;

/**
 * In a "list(...)" destructuring, writes a nested "[a, b]" the same way: "list(a, b)" (the two styles cannot be mixed).
 */
public class PhpReplaceWithListQuickFix extends PsiUpdateModCommandAction<PsiElement> {
  public PhpReplaceWithListQuickFix(@NotNull PsiElement array) {
    super(array);
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.replace.with", "list()");
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement array, @NotNull ModPsiUpdater updater) {
    String text = array.getText();
    // "[a, b]" gives "a, b"; other text gives what lies between its first "(" and last ")".
    // Math.max keeps the end at or after the start, so a too short text or one without ")" gives
    // empty items, not an exception.
    String items = text.startsWith("[") ? text.substring(1, Math.max(1, text.length() - 1))
                                        : text.substring(text.indexOf('(') + 1, Math.max(text.indexOf('(') + 1, text.lastIndexOf(')')));
    // The array's parent, the entry of the outer destructuring, is what gets replaced.
    PsiElement entry = array.getParent();
    // in "list(list(a, b)) = $x;" the entry of the outer list is the one that holds the second "list" keyword
    PsiElement sample = PhpPsiElementFactory.createPsiFileFromText(context.project(), "<?php\nlist(list(" + items + ")) = $x;");
    // The traversal runs in document order, so skip(1) passes over the outer list's keyword.
    PsiElement innerKeyword = SyntaxTraverser.psiTraverser(sample).filter(e -> PhpPsiUtil.isOfType(e, PhpTokenTypes.kwLIST)).skip(1).first();
    // Nothing changes when the sample does not parse as expected.
    if (entry != null && innerKeyword != null && innerKeyword.getParent() != null) entry.replace(innerKeyword.getParent());
  }
}
