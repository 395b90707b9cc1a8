package com.jetbrains.php.surroundWith;

import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Surrounds the selected statements with a statement made from a template (such as try/catch): the new statement
 * takes their place and they move into its body.
 */
public abstract class PhpStatementSurrounder<T extends PhpPsiElement> implements Surrounder {
  /** The text of the surrounding statement, with an empty body for the selected statements. */
  protected abstract String getStatementTemplate(Project project, PsiElement[] elements);

  /** The body of the new statement that the selected statements move into. */
  protected abstract PsiElement getInsertInto(T statement);

  /** What is done once the statements stand in the new one (its document is up to date then). */
  protected abstract void postProcess(Editor editor, T statement);

  /** The range selected afterwards. */
  protected abstract TextRange getSurroundSelectionRange(T statement);

  @Override
  public boolean isApplicable(PsiElement @NotNull [] elements) {
    // Any non-empty selection qualifies. surroundElements reads the first and last element, so an
    // empty array must not reach it.
    return elements.length > 0;
  }

  @Override
  @SuppressWarnings("unchecked")
  public TextRange surroundElements(@NotNull Project project, @NotNull Editor editor, PsiElement @NotNull [] elements)
    throws IncorrectOperationException {
    // The elements must be consecutive siblings under one parent, in order, because they are moved
    // and deleted as one range.
    PsiElement first = elements[0];
    PsiElement last = elements[elements.length - 1];
    PsiElement container = first.getParent();
    // The new statement is inserted before the first selected one, so it takes their place once
    // they are deleted.
    T statement = (T)container.addBefore(PhpPsiElementFactory.createStatement(project, getStatementTemplate(project, elements)), first);
    PsiElement body = getInsertInto(statement);
    // the statements go into the body, right after its opening brace
    body.addRangeAfter(first, last, body.getFirstChild());
    // They are deleted only after being copied into the body. In the other order there would be
    // nothing left to move.
    container.deleteChildRange(first, last);
    // the file's document, as no editor is given where the statements are surrounded without one
    PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
    Document document = documentManager.getDocument(statement.getContainingFile());
    // Pending PSI changes are written to the document before postProcess, which may work on the
    // text.
    if (document != null) documentManager.doPostponedOperationsAndUnblockDocument(document);
    postProcess(editor, statement);
    return getSurroundSelectionRange(statement);
  }
}
