/*
 * Unwraps the then-branch of a PHP if statement. The body is registered for extraction through the
 * Context, and then the If node that held it is deleted.
 */
package com.jetbrains.php.refactoring.unwrap;

import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpIfUnwrapper extends PhpIfBaseUnwrapper {
  public PhpIfUnwrapper() {
    super(PhpBundle.message("unwrap.if"));
  }

  /**
   * Else and ElseIf are rejected here, so only other children of an If pass isApplicableTo.
   */
  private static boolean isApplicable(PsiElement e) {
    return !(e instanceof Else || e instanceof ElseIf);
  }

  public boolean isApplicableTo(@NotNull PsiElement e) {
    return isApplicable(e) && (e.getParent() instanceof If);
  }

  @Override
  public PsiElement collectAffectedElements(@NotNull PsiElement e, @NotNull List<? super PsiElement> toExtract) {
    super.collectAffectedElements(e, toExtract);
    return PhpPsiUtil.getParentOfClass(e, If.class);
  }

  @Override
  protected void doUnwrap(PsiElement element, PhpUnwrapper.Context context) throws IncorrectOperationException {
    // When the chosen element is not a Statement, the If's body from getStatement is used instead.
    // The assert holds because isApplicableTo required an If parent.
    if (!(element instanceof Statement)) {
      PsiElement parent = element.getParent();
      assert parent instanceof If;
      element = ((If)parent).getStatement();
    }
    // A null body means nothing is extracted and the if is not deleted.
    if (element != null) {
      if (element instanceof GroupStatement) {
        GroupStatement gs = (GroupStatement)element;
        context.extractGroupStatement(this, gs, gs.getParent());
      }
      else { // statement
        Statement statement = (Statement)element;
        context.extractSingleStatement(statement, statement.getParent());
      }
      // In both branches the element's parent is the If, which is deleted after its body has been
      // registered for extraction.
      context.delete(element.getParent());
    }
  }
}
