/*
 * Reports the text range of each heredoc under a PHP element as a range whose indentation must
 * stay unchanged. Invalid or non-PHP elements get null rather than an empty list.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.psi.impl.source.DisabledIndentRangesProvider;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDisabledIndentRangesProvider implements DisabledIndentRangesProvider {
  @Override
  public @Nullable Collection<TextRange> getDisabledIndentRanges(@NotNull PsiElement element) {
    if (!element.isValid() || !element.getLanguage().is(PhpLanguage.INSTANCE)) {
      return null;
    }

    final List<TextRange> disabledRanges = new ArrayList<>();
    element.accept(new PsiRecursiveElementVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        // A heredoc is recorded whole and not entered further; every other element is walked
        // recursively.
        if (PhpPsiUtil.isOfType(element, PhpElementTypes.HEREDOC)) {
          disabledRanges.add(element.getTextRange());
        }
        else {
          super.visitElement(element);
        }
      }
    });

    return disabledRanges;
  }
}
