/*
 * Splits a PHP `elseif` chain at the branch under the caret, rewriting `if (a) {} elseif (b) {}
 * else {}` as `if (a) {} else { if (b) {} else {} }`. The action is offered only when the caret
 * element's parent is an `ElseIf`. The source text from that branch through the chain's last
 * branch is copied with `if` in place of `elseif`, parsed into a new `Else`, and inserted before
 * the branch. The copied range is then removed from the outer `if`.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.If;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpSplitElseIfIntention extends PsiUpdateModCommandAction<PsiElement> {
  @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull
  public static final String NAME = PhpBundle.message("split.elseif");

  public PhpSplitElseIfIntention() {
    super(PsiElement.class);
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    return element.getParent() instanceof ElseIf ? Presentation.of(getFamilyName()) : null;
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    ElseIf elseIf = ObjectUtils.tryCast(element.getParent(), ElseIf.class);
    if (elseIf == null) return;

    // Relies on an `ElseIf` always sitting directly inside its `If`.
    If parentIf = (If)elseIf.getParent();
    final PsiElement lastBranch = PhpMergeElseIfIntention.getLastBranch(parentIf, parentIf.getElseIfBranches());

    // The text is wrapped in a dummy `if (true) {}` so that the `else` parses in a valid context
    // and the factory can pull the `Else` element out of it.
    final Else createdElse = PhpPsiElementFactory.createPhpPsiFromText(context.project(), Else.class,
      String.format("if (true) {} else {%s}", createIfTextStartingFromElseIf(parentIf, elseIf, lastBranch)));

    // The insertion must come before the deletion, because the branch is still needed here as the
    // anchor.
    elseIf.getParent().addBefore(createdElse, elseIf);

    // A single branch is deleted on its own; otherwise the range from this branch through the last
    // branch is removed, both ends included.
    if (lastBranch == elseIf) {
      elseIf.delete();
    } else {
      parentIf.deleteChildRange(elseIf, lastBranch);
    }
  }

  private static String createIfTextStartingFromElseIf(@NotNull If parentIf, @NotNull ElseIf elseIfBranch, @NotNull PsiElement lastParentBranch) {
    TextRange elseIfTextRange = elseIfBranch.getTextRangeInParent();
    // skip the leading "elseif" keyword, it is replaced by "if"
    int startOffset = elseIfTextRange.getStartOffset() + elseIfBranch.getFirstChild().getTextLength();

    // Gives, for example, "if" + " (b) {x();} else {y();}", cut from the parent's text up to the
    // end of the last branch.
    return "if" + TextRange.create(startOffset, lastParentBranch.getTextRangeInParent().getEndOffset()).substring(parentIf.getText());
  }

  @Override
  public @NotNull @Nls(capitalization = Nls.Capitalization.Sentence) String getFamilyName() {
    return NAME;
  }
}
