package com.jetbrains.php.lang.intentions;

import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.formatter.PhpFormatterUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpVariableAddPhpDocCommentIntention extends PsiUpdateModCommandAction<Variable> {

  public PhpVariableAddPhpDocCommentIntention() {
    super(Variable.class);
  }

  /**
   * Must match the placeholder in the template exactly, because `invoke` searches for it in the
   * inserted text to place the selection.
   */
  private static final String TYPE_NAME = "TYPE_NAME";

  private static final String PHP_DOC_TEMPLATE_VAR = "/** @var TYPE_NAME $<var> */";

  @Override
  public @NotNull String getFamilyName() {
    return getTitle();
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull Variable variable) {
    if (!PsiManager.getInstance(context.project()).isInProject(variable)) return null;

    return Presentation.of(getFamilyName());
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull Variable variable, @NotNull ModPsiUpdater updater) {
    String actualCode = PHP_DOC_TEMPLATE_VAR.replace("<var>", variable.getName());

    ASTNode statementNode = PhpFormatterUtil.getBoundStatement(variable.getNode());
    // Without a bound statement there is no anchor for the comment, so nothing is changed.
    if (statementNode == null) return;
    PsiElement statement = statementNode.getPsi();

    PsiElement parent = statement.getParent();
    if (parent == null) return;

    Project project = context.project();
    final PsiElement elementToInsert = PhpPsiElementFactory.createFromText(project, PhpDocComment.class, actualCode);
    // The whitespace is optional: if the factory returns null, only the comment is inserted.
    final PsiElement newLine = PhpPsiElementFactory.createFromText(project, PsiWhiteSpace.class, "");
    if (elementToInsert == null) return;

    final PsiElement inserted = parent.addBefore(elementToInsert, statement);

    if (newLine != null) {
      parent.addAfter(newLine, inserted);
    }

    Document document = parent.getContainingFile().getFileDocument();

    PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
    // Applies the pending PSI changes to the document, so the offsets and line numbers read below
    // match the inserted comment.
    manager.doPostponedOperationsAndUnblockDocument(document);

    final int selectionPos = inserted.getText().indexOf(TYPE_NAME);

    if (selectionPos >= 0) {
      int selectionStart = inserted.getTextOffset() + selectionPos;
      updater.select(TextRange.from(selectionStart, TYPE_NAME.length()));
    }

    int line = document.getLineNumber(inserted.getTextOffset());
    // Only the comment's own line is re-indented, to match the statement it precedes.
    CodeStyleManager.getInstance(project).adjustLineIndent(document, document.getLineStartOffset(line));
  }

  @IntentionFamilyName
  public static String getTitle() {
    return PhpBundle.message("intention.variable.add.phpdoc.comment.family.name");
  }
}
