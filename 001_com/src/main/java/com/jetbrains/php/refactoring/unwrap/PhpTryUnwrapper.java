/*
 * Unwraps a PHP try statement. When a finally block exists, the try body and then the finally body
 * are extracted in that order, and the whole try element is deleted with its other children.
 * Without a finally block, the base PhpUnwrapper.doUnwrap handles the element.
 */
package com.jetbrains.php.refactoring.unwrap;

import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Finally;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Try;

import org.jetbrains.annotations.NotNull;

/**
 * Unwrapper for the PHP try statement.
 */
public class PhpTryUnwrapper extends PhpUnwrapper {

  /**
   * Creates unwrapper
   */
  public PhpTryUnwrapper() {
    super(PhpBundle.message("unwrap.try"));
  }

  @Override
  protected void doUnwrap(PsiElement element, Context context) throws IncorrectOperationException {
    assert element instanceof Try;
    Try tryStatement = (Try)element;
    Finally finallyBlock = tryStatement.getFinallyBlock();
    if (finallyBlock != null) {
      // Takes the first GroupStatement child of the try and the first GroupStatement child of the
      // finally block.
      GroupStatement gs = (GroupStatement)PhpPsiUtil.getChildByCondition(element, GroupStatement.INSTANCEOF);
      GroupStatement gsFinally = (GroupStatement)PhpPsiUtil.getChildByCondition(finallyBlock, GroupStatement.INSTANCEOF);
      // If either body is missing, nothing is extracted and the try is left unchanged.
      if (gsFinally != null && gs != null) {
        context.extractGroupStatement(this, gs, element);
        context.extractGroupStatement(this, gsFinally, element);
        context.delete(element);
      }
    }
    else {
      super.doUnwrap(element, context);
    }
  }

  /**
   * Only Try elements qualify, which makes the assert in doUnwrap hold.
   */
  public boolean isApplicableTo(@NotNull PsiElement e) {
    return (e instanceof Try);
  }

}
