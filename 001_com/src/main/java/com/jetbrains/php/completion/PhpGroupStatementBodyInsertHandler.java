/*
 * Completes a keyword such as `try` or `finally` into a statement with an empty brace body and
 * leaves the caret on a fresh indented line inside it. The handler locates the statement at the
 * insertion start and replaces it with a parsed template supplied by the subclass. It then flushes
 * postponed PSI operations so that the document can be edited, and finally moves the caret and
 * types a newline. The two shared instances differ only in the template text.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.jetbrains.php.completion.insert.PhpInsertHandlerUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Finally;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Try;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class PhpGroupStatementBodyInsertHandler implements InsertHandler<LookupElement> {
  public static final InsertHandler<LookupElement> TRY_INSTANCE = new PhpGroupStatementBodyInsertHandler() {
    @NotNull
    @Override
    protected Statement createEmptyStatementWithBody(@NotNull Project project) {
      // The template is parsed from text, so `{ }` becomes the group-statement body that is
      // located after replacement.
      return PhpPsiElementFactory.createPhpPsiFromText(project, Try.class, "try { }");
    }
  };

  public static final InsertHandler<LookupElement> FINALLY_INSTANCE = new PhpGroupStatementBodyInsertHandler() {
    @NotNull
    @Override
    protected Statement createEmptyStatementWithBody(@NotNull Project project) {
      // A `finally` block cannot be parsed alone, so a full try-finally is parsed and its
      // `Finally` part is taken; the cast adapts the returned element to `Statement`.
      return (Statement)PhpPsiElementFactory.createPhpPsiFromText(project, Finally.class, "try { } finally {}");
    }
  };

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
    PsiElement body = addBodyToInsertedStatement(context);
    if (body == null) return;

    insertEnterInsideBody(context, body);
  }

  @Nullable
  private PsiElement addBodyToInsertedStatement(@NotNull InsertionContext context) {
    Statement insertedStatement = PhpPsiUtil
      .getParentOfClass(context.getFile().findElementAt(context.getStartOffset()), false, Statement.class);

    // The handler gives up when no statement surrounds the insertion or when that statement
    // already has a group-statement body, so an existing body is never replaced.
    if (insertedStatement == null || PhpPsiUtil.getChildOfType(insertedStatement, PhpElementTypes.GROUP_STATEMENT) != null) return null;

    Statement stmtWithTemplateBody = createEmptyStatementWithBody(context.getProject());
    // `replace` returns the element now in the tree; the body must be looked up on that element,
    // not on the template.
    PsiElement statementWithGroupStatementBody = insertedStatement.replace(stmtWithTemplateBody);
    if (statementWithGroupStatementBody == null) return null;

    // The PSI replacement leaves postponed document changes pending. They must be applied and the
    // document unblocked before the editor moves the caret or inserts text below.
    PsiDocumentManager
      .getInstance(context.getProject())
      .doPostponedOperationsAndUnblockDocument(context.getDocument());

    return PhpPsiUtil.getChildOfType(statementWithGroupStatementBody, PhpElementTypes.GROUP_STATEMENT);
  }

  @NotNull
  protected abstract Statement createEmptyStatementWithBody(@NotNull Project project);

  private static void insertEnterInsideBody(@NotNull InsertionContext context, @NotNull PsiElement body) {
    Editor editor = context.getEditor();
    // For the templates above the body's first child is the opening brace, so the caret lands just
    // after `{`.
    int endBodyOffset = body.getFirstChild().getTextRange().getEndOffset();
    editor.getCaretModel().moveToOffset(endBodyOffset);

    PhpInsertHandlerUtil.insertStringAtCaret(editor, "\n");

    Document document = editor.getDocument();
    // After the newline the caret's line is reindented according to the project code style, which
    // places the caret at the body's indentation.
    CodeStyleManager.getInstance(context.getProject()).adjustLineIndent(document, editor.getCaretModel().getOffset());
  }
}
