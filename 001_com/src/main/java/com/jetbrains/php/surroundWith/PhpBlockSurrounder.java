package com.jetbrains.php.surroundWith;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.GroupStatement;

import org.jetbrains.annotations.NotNull;

/**
 * Surrounds the selected statements with a block ({ }), as a statement body without braces that must hold several
 * statements needs.
 */
public class PhpBlockSurrounder extends PhpStatementSurrounder<GroupStatement> {
  @NlsSafe
  private static final String BLOCK = "{ }";

  /** Surrounds the statements where no editor shows them. */
  public TextRange surroundElements(@NotNull Project project, PsiElement @NotNull [] elements) {
    // Passes a null editor. postProcess here does nothing with it, and the selection range comes
    // from the new block alone.
    return surroundElements(project, null, elements);
  }

  @Override
  protected String getStatementTemplate(Project project, PsiElement[] elements) {
    return "{\n}";
  }

  @Override
  protected PsiElement getInsertInto(GroupStatement statement) {
    // The block is its own body, so the statements are added after its first child, the opening
    // brace.
    return statement;
  }

  @Override
  protected void postProcess(Editor editor, GroupStatement statement) {
  }

  @Override
  protected TextRange getSurroundSelectionRange(GroupStatement statement) {
    // The whole new block is selected afterwards.
    return statement.getTextRange();
  }

  @Override
  public String getTemplateDescription() {
    return BLOCK;
  }
}
