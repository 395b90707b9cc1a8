/*
 * Wraps an expression that forms a whole statement in a control statement built from a subclass's
 * template, such as an if or while whose condition is that expression. The template's condition is
 * replaced with the expression, and the control statement replaces the expression's enclosing
 * statement. The template's placeholder body statement is then deleted, and an empty range at its
 * place is returned so the caret lands inside the body.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;

public abstract class PhpWithControlStatementExpressionSurrounder extends PhpExpressionSurrounder {
  @Override
  protected boolean isApplicable(@NotNull PhpExpression expression) {
    if (expression.getContainingFile() == null || !expression.isValid()) {
      return false;
    }
    final PsiElement parent = expression.getParent();
    // Applies only when the parent statement spans exactly the same text as the expression and is
    // not a short echo tag statement.
    if (parent instanceof Statement && !PhpLangUtil.isShortEchoTagStatement(parent)) {
      return parent.getTextRange().equals(expression.getTextRange());
    }
    return false;
  }

  /**
   * The template must parse as a ControlStatement whose body is a GroupStatement containing at
   * least one statement, because surroundExpression casts to these types and uses the first
   * statement.
   */
  @NotNull
  protected abstract String getStatementTemplate();

  @NotNull
  @Override
  protected TextRange surroundExpression(@NotNull final Project project,
                                         @NotNull final Editor editor,
                                         @NotNull final PhpExpression phpExpression) {
    String template = getStatementTemplate();
    ControlStatement controlStatement = (ControlStatement)PhpPsiElementFactory.createStatement(project, template);
    controlStatement.getCondition().replace(phpExpression);
    controlStatement = (ControlStatement)phpExpression.getParent().replace(controlStatement);

    final GroupStatement controlStatementBody = (GroupStatement)controlStatement.getStatement();
    assert controlStatementBody != null;
    assert controlStatementBody.isValid() : controlStatement.getText();
    final Statement firstStatement = PsiTreeUtil.findChildOfType(controlStatementBody, Statement.class);

    final Document document = editor.getDocument();
    // A range marker tracks the placeholder while postponed PSI operations are flushed into the
    // document, since these can shift offsets.
    final RangeMarker statementMarker = document.createRangeMarker(firstStatement.getTextRange());
    PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);
    final TextRange statementRange = statementMarker.getTextRange();
    statementMarker.dispose();

    // remove the placeholder statement from the body and leave the caret in its place
    final int startOffset = statementRange.getStartOffset();
    document.deleteString(startOffset, statementRange.getEndOffset());
    // The empty range at the deleted placeholder's start puts the caret inside the new body.
    return TextRange.create(startOffset, startOffset);
  }
}
