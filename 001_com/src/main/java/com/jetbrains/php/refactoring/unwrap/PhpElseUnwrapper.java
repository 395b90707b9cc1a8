/*
 * Unwraps the else branch of a PHP if statement by copying its body out after the enclosing if,
 * marking each copy for reformatting, and then deleting the else element. The body is gathered
 * into a list of elements through the shared PhpUnwrapper.Context by doUnwrap(element, context).
 * The editor-based unwrap takes that list from the superclass. The editor-free unwrap builds a
 * Context with false and fills it itself. Both then feed the list to the static doUnwrap, which
 * does the insertion. The if statement and its condition stay in place.
 */
package com.jetbrains.php.refactoring.unwrap;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.codeStyle.CodeEditUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpElseUnwrapper extends PhpIfBaseUnwrapper {
  /**
   * Create unwrapper
   */
  public PhpElseUnwrapper() {
    super(PhpBundle.message("unwrap.else"));
  }

  /**
   * Any Else qualifies; the code after this relies on its parent being the if statement.
   */
  public boolean isApplicableTo(@NotNull PsiElement e) {
    // else means that if statement exists.
    return e instanceof Else;
  }

  @Override
  public PsiElement collectAffectedElements(@NotNull PsiElement e, @NotNull List<? super PsiElement> toExtract) {
    // The superclass fills toExtract, but the element reported as affected is the nearest
    // enclosing If rather than the else itself.
    super.collectAffectedElements(e, toExtract);
    return PhpPsiUtil.getParentOfClass(e, If.class);
  }

  @Override
  public @NotNull List<PsiElement> unwrap(@NotNull Editor editor, @NotNull PsiElement element)
      throws IncorrectOperationException {
    List<PsiElement> elementsToExtract = super.unwrap(editor, element);
    return doUnwrap(element, elementsToExtract);
  }

  /**
   * Runs the extraction step directly, since no editor-driven superclass call is made here, then
   * performs the same insertion as the editor variant.
   */
  public @NotNull List<PsiElement> unwrap(@NotNull PsiElement element) throws IncorrectOperationException {
    final PhpUnwrapper.Context context = new PhpUnwrapper.Context(false);
    doUnwrap(element, context);
    return doUnwrap(element, context.getElementsToExtract());
  }

  /**
   * Inserts each element after the previously inserted copy, starting right after the if. This
   * keeps the order: for elements [a, ws, b] the result is if, a', ws', b'. The element's parent
   * is taken to be the if, and the else is deleted only after every copy is in place.
   */
  private static @NotNull List<PsiElement> doUnwrap(@NotNull PsiElement element, List<PsiElement> elementsToExtract) {
    final PsiElement ifStatement = element.getParent();
    final List<PsiElement> res = new ArrayList<>();
    PsiElement anchor = ifStatement;
    for (PsiElement e : elementsToExtract) {
      // addAfter returns the inserted copy, which becomes the anchor for the next element.
      anchor = anchor.getParent().addAfter(e, anchor);
      // If whitespace was added but the returned anchor is not whitespace, the anchor is replaced
      // using restoreWhiteSpace.
      if (e instanceof PsiWhiteSpace && !(anchor instanceof PsiWhiteSpace)) {
        anchor = restoreWhiteSpace(anchor);
      }
      CodeEditUtil.markToReformat(anchor.getNode(), true);
      res.add(anchor);
    }
    element.delete();
    return res;
  }

  private static @NotNull PsiElement restoreWhiteSpace(PsiElement anchor) {
    // Looks at the next sibling of the anchor's parent, not of the anchor itself, and keeps the
    // anchor when that sibling is not whitespace.
    PsiElement nextSibling = anchor.getParent().getNextSibling();
    return (nextSibling instanceof PsiWhiteSpace) ? nextSibling : anchor;
  }

  @Override
  protected void doUnwrap(PsiElement element, PhpUnwrapper.Context context) throws IncorrectOperationException {
    // Marks the context as not effective before anything is extracted.
    context.setNotEffective();
    GroupStatement gs = (GroupStatement)PhpPsiUtil.getChildByCondition(element, GroupStatement.INSTANCEOF);
    PsiElement ifStatement = element.getParent();
    if (ifStatement != null) {
      // A GroupStatement child means a braced body whose statements are extracted as a group;
      // otherwise the first Statement child is extracted alone.
      if (gs != null) { //multiple statements
        context.extractGroupStatement(this, gs, ifStatement);
      }
      else {
        Statement statement = (Statement)PhpPsiUtil.getChildByCondition(element, Statement.INSTANCEOF);
        context.extractSingleStatement(statement, ifStatement);
      }
    }
  }
}
