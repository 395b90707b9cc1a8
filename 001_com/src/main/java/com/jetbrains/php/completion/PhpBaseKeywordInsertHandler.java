/*
 * Insert handlers for keyword completion that add the syntax following a keyword: an empty
 * parameter list with a body, " ();", or a body alone. Each handler first looks at the element at
 * the caret and inserts nothing when a following sibling already supplies the group or brace. For
 * bodies, insertString writes a template with placeholder text, commits the document and reformats
 * the range. It then deletes the placeholders through range markers that follow their positions
 * across the reformat. handleInsert finally puts the caret one character past the offset it had
 * before insertion.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class PhpBaseKeywordInsertHandler implements InsertHandler<LookupElement> {
  /**
   * Placeholder that fills the name slot while the template is reformatted; insertString's marker
   * removes it afterwards.
   */
  private static final String DUMMY_NAME_MARKER = "a";
  /**
   * Placeholder statement on the body line so the formatter gives that line an indent; deleting it
   * leaves the indented empty line.
   */
  private static final String DUMMY_INDENT_MARKER = "const;";

  /**
   * Before cleanup this inserts " a() {", an indented "const;" line and "}". Nothing is inserted
   * when a GroupStatement already follows.
   */
  public static final PhpBaseKeywordInsertHandler WITH_PARAMETERS_BODY = new PhpBaseKeywordInsertHandler() {
    @Override
    protected void insert(Project project, Document document, int offset, PsiFile file) {
      PsiElement element = file.findElementAt(offset);
      if (element != null && PhpPsiUtil.getNextSiblingByCondition(element, GroupStatement.INSTANCEOF) != null) {
        return;
      }

      insertString(project, file, document, offset, true);
    }
  };

  /**
   * Inserts " ();" directly, with no reformat and no placeholders.
   */
  public static final PhpBaseKeywordInsertHandler WITH_PARAMETERS = new PhpBaseKeywordInsertHandler() {
    @Override
    protected void insert(Project project, Document document, int offset, PsiFile file) {
      PsiElement element = file.findElementAt(offset);
      if (element != null && PhpPsiUtil.getNextSiblingByCondition(element, GroupStatement.INSTANCEOF) != null) {
        return;
      }
      document.insertString(offset, " ();");
    }
  };

  /**
   * Same template without "()". It is skipped when a "{" token already follows the caret element.
   */
  public static final PhpBaseKeywordInsertHandler WITH_BODY = new PhpBaseKeywordInsertHandler() {
    @Override
    protected void insert(Project project, Document document, int offset, PsiFile file) {
      PsiElement element = file.findElementAt(offset);
      if (element != null && PhpPsiUtil.getNextSiblingByCondition(element, child -> PhpPsiUtil.isOfType(child, PhpTokenTypes.chLBRACE)) != null) {
        return;
      }
      insertString(project, file, document, offset, false);
    }
  };

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
    Editor editor = context.getEditor();
    CaretModel caretModel = editor.getCaretModel();
    // The offset is read before insertion, so moveToOffset below lands just after the inserted
    // leading space. With " ();" that is between the space and "(".
    int offset = caretModel.getOffset();

    insert(context.getProject(), editor.getDocument(), offset, context.getFile());

    caretModel.moveToOffset(offset + 1);
  }

  private static void insertString(Project project, PsiFile file, Document document, int offset, boolean insertParameters) {
    // The indent width comes from the default indent options, not the file's settings; the
    // reformat that follows may change it.
    String indent = " ".repeat(CommonCodeStyleSettings.IndentOptions.DEFAULT_INDENT_OPTIONS.INDENT_SIZE);
    // With parameters and an indent of 4, beforeIndent is " a() {", a newline and four spaces, 11
    // characters in all. afterIndent is "const;", a newline and "}".
    String beforeIndent = " %s%s {\n%s".formatted(DUMMY_NAME_MARKER, insertParameters ? "()" : "", indent);
    String afterIndent = "%s\n}".formatted(DUMMY_INDENT_MARKER);
    String body = beforeIndent + afterIndent;
    document.insertString(offset, body);

    // Covers the "a" one character past offset, after the leading space.
    RangeMarker nameMarker = document.createRangeMarker(offset + 1, offset + 1 + DUMMY_NAME_MARKER.length());
    // Covers "const;" just after the indent, from offset+11 to offset+17 in the example above.
    RangeMarker indentMarker =
      document.createRangeMarker(offset + beforeIndent.length(), offset + beforeIndent.length() + DUMMY_INDENT_MARKER.length());
    reformatInsertedString(project, file, document, offset, offset + body.length(), List.of(nameMarker, indentMarker));
  }

  private static void reformatInsertedString(Project project,
                                             PsiFile file,
                                             Document document,
                                             int startOffset,
                                             int endOffset,
                                             Collection<RangeMarker> rangeMarkersToDelete) {
    // On an impossible range it returns without reformatting, leaving the placeholders in the
    // text.
    if (startOffset < 0 || endOffset < 0 || endOffset > document.getTextLength() || endOffset < startOffset) {
      return;
    }

    PsiDocumentManager psiDocManager = PsiDocumentManager.getInstance(project);
    // The commit is needed so reformatRange works on PSI that includes the text just inserted.
    psiDocManager.commitDocument(document);

    CodeStyleManager.getInstance(project).reformatRange(file, startOffset, endOffset);
    // Unblocks the document after the PSI-based reformat so the direct deleteString calls below
    // are allowed.
    psiDocManager.doPostponedOperationsAndUnblockDocument(document);

    for (RangeMarker rangeMarker : rangeMarkersToDelete) {
      int start = rangeMarker.getStartOffset();
      int end = rangeMarker.getEndOffset();
      // Skips a marker whose range no longer fits inside the document.
      if (start < 0 || end < 0 || end > document.getTextLength() || end < start) {
        continue;
      }
      // The offsets come from the markers, which have followed any shifts made by the reformat.
      document.deleteString(rangeMarker.getStartOffset(), rangeMarker.getEndOffset());
      rangeMarker.dispose();
    }

    // Commits again so the PSI reflects the deleted placeholders.
    psiDocManager.commitDocument(document);
    psiDocManager.doPostponedOperationsAndUnblockDocument(document);
  }

  /**
   * Receives the caret offset as read before any change; implementations insert their text there.
   */
  protected abstract void insert(Project project, Document document, int offset, PsiFile psiFile);
}
