/*
 * Unwraps an elseif branch by replacing the whole if statement with that branch's body.
 */
package com.jetbrains.php.refactoring.unwrap;

import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpElseIfUnwrapper extends PhpIfBaseUnwrapper {
  public PhpElseIfUnwrapper() {
    super(PhpBundle.message("unwrap.elseif"));
  }

  @Override
  public boolean isApplicableTo(@NotNull PsiElement e) {
    return e instanceof ElseIf;
  }

  @Override
  public PsiElement collectAffectedElements(@NotNull PsiElement e, @NotNull List<? super PsiElement> toExtract) {
    super.collectAffectedElements(e, toExtract);
    // The enclosing If, not the elseif, is returned as the element the unwrap affects, since the
    // whole if is replaced.
    return PhpPsiUtil.getParentOfClass(e, If.class);
  }

  @Override
  protected void doUnwrap(PsiElement element, Context context) throws IncorrectOperationException {
    // gs is null when the elseif has no braced body.
    GroupStatement gs = PhpPsiUtil.getChildByCondition(element, GroupStatement.INSTANCEOF);

    PsiElement ifStatement = element.getParent();
    // An elseif with no parent is left unchanged.
    if (ifStatement != null) {
      // Only the elseif body is kept. It replaces the whole if, so the other branches are deleted
      // along with it. A body without braces is its single statement.
      if (gs != null) {
        context.extractGroupStatement(this, gs, ifStatement);
      }
      else if (((ElseIf)element).getStatement() != null) {
        context.extractSingleStatement(((ElseIf)element).getStatement(), ifStatement);
      }
      // The if is deleted only after the body has been extracted in its place; deleting it first
      // would lose the body.
      context.delete(ifStatement);
    }
  }
}
