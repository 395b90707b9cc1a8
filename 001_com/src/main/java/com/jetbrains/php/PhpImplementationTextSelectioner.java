/*
 * Chooses the text range shown for an element's implementation. The start moves back to include
 * the element's doc comment. The end can extend to a nearby assignment: an enclosing assignment
 * expression ends the range, as does a statement after an enclosing doc comment that assigns to a
 * variable resolving to the element. The two methods work independently, and each falls back to
 * the element's own range.
 */
package com.jetbrains.php;

import com.intellij.codeInsight.hint.ImplementationTextSelectioner;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public final class PhpImplementationTextSelectioner implements ImplementationTextSelectioner {
  @Override
  public int getTextStartOffset(@NotNull PsiElement element) {
    var startTextOffset = element.getTextRange().getStartOffset();

    // Only named elements can supply a doc comment here. For an element starting at 120 whose doc
    // comment starts at 80, the result is 80.
    if (element instanceof PhpNamedElement phpNamedElement) {
      PhpDocComment docComment = phpNamedElement.getDocComment();
      if (docComment != null) {
        startTextOffset = docComment.getTextRange().getStartOffset();
      }
    }
    return startTextOffset;
  }

  @Override
  public int getTextEndOffset(@NotNull PsiElement element) {
    // Stays null for elements that are not named, so the end falls back to the element's own end
    // offset.
    PsiElement elementToNavigate = null;
    if (element instanceof PhpNamedElement) {
      // Walks up the parents to the nearest assignment expression or doc comment. When an
      // assignment expression is found, its end offset is returned directly.
      elementToNavigate = PhpPsiUtil.getParentByCondition(element,
                                                          psiElement -> PhpPsiUtil.isOfType(psiElement, PhpElementTypes.ASSIGNMENT_EXPRESSION) ||
                                                                        PhpPsiUtil.isOfType(psiElement, PhpDocStubElementTypes.DOC_COMMENT));
    }

    // When the element lies inside a doc comment, the next sibling that is not whitespace is
    // examined. If no assignment there matches, the doc comment's own end is used.
    if (PhpPsiUtil.isOfType(elementToNavigate, PhpDocStubElementTypes.DOC_COMMENT)) {
      PhpDocComment docComment = (PhpDocComment)elementToNavigate;
      PsiElement psiElement = PhpPsiUtil.getNextSiblingIgnoreWhitespace(docComment, true);
      if (psiElement instanceof Statement statement) {

        Collection<AssignmentExpression> assignmentExpression =
          PsiTreeUtil.findChildrenOfType(statement, AssignmentExpression.class);
        // The range is widened to the whole statement when any assignment's variable resolves to
        // this exact element. Several matches all set the same statement, so the result does not
        // depend on their order.
        for (AssignmentExpression assignment : assignmentExpression) {
          PsiElement var = assignment.getVariable();
          if (var != null) {
            PsiReference reference = var.getReference();
            if (reference != null && element == reference.resolve()) {
              elementToNavigate = statement;
            }
          }
        }
      }
    }
    return elementToNavigate != null ? elementToNavigate.getTextRange().getEndOffset() : element.getTextRange().getEndOffset();
  }
}
