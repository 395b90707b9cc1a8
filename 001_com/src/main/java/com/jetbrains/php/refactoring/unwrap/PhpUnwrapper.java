package com.jetbrains.php.refactoring.unwrap;

import com.intellij.codeInsight.unwrap.AbstractUnwrapper;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the PHP unwrappers. By default a statement with a body (a loop) is unwrapped: the body's statements are moved
 * out in front of it and the statement is deleted.
 */
public abstract class PhpUnwrapper extends AbstractUnwrapper<PhpUnwrapper.Context> {
  protected PhpUnwrapper(String description) {
    super(description);
  }

  @Override
  protected Context createContext() {
    // A new context starts not effective: it only records what would be kept and leaves the tree
    // alone.
    return new Context(false);
  }

  /** Unwraps the element with the given context (effective: the tree is changed). */
  public void unwrapElement(@NotNull PsiElement element, @NotNull Context context) throws IncorrectOperationException {
    doUnwrap(element, context);
  }

  @Override
  protected void doUnwrap(PsiElement element, Context context) throws IncorrectOperationException {
    // A braced body is preferred; only without one is a single statement child kept.
    PsiElement body = PhpPsiUtil.getChildByCondition(element, GroupStatement.INSTANCEOF);
    if (body != null) {
      context.extractGroupStatement(this, (GroupStatement)body, element);
    }
    else {
      PsiElement statement = PhpPsiUtil.getChildByCondition(element, Statement.INSTANCEOF);
      if (statement != null) context.extractSingleStatement((Statement)statement, element);
    }
    // The element is deleted even with no body or statement, and then nothing of it is kept.
    context.delete(element);
  }

  public static class Context extends AbstractUnwrapper.AbstractContext {
    /**
     * myIsEffective is the base context's field. True changes the tree; false only records.
     */
    public Context(boolean isEffective) {
      myIsEffective = isEffective;
    }

    /** Keeps the statements inside the braces of the group, in front of the anchor. */
    public void extractGroupStatement(@NotNull PhpUnwrapper unwrapper, @NotNull GroupStatement group, @NotNull PsiElement anchor) {
      PsiElement first = group.getFirstChild();
      PsiElement last = group.getLastChild();
      // Both braces are skipped, so only what lies between them is extracted.
      if (PhpPsiUtil.isOfType(first, PhpTokenTypes.chLBRACE)) first = first.getNextSibling();
      if (PhpPsiUtil.isOfType(last, PhpTokenTypes.chRBRACE)) last = last.getPrevSibling();
      // For an empty '{}', first becomes the '}' and last the '{'. first then starts after last,
      // and nothing is extracted.
      if (first != null && last != null && first.getTextRange().getStartOffset() <= last.getTextRange().getStartOffset()) {
        extract(first, last, anchor);
      }
    }

    public void extractSingleStatement(@NotNull Statement statement, @NotNull PsiElement anchor) {
      extract(statement, statement, anchor);
    }

    public void extractElement(@NotNull PsiElement element, @NotNull PsiElement anchor) {
      extract(element, element, anchor);
    }

    /** From now on only records what would be kept. */
    public void setNotEffective() {
      myIsEffective = false;
    }
  }
}
