/*
 * Runs before the default Enter action in PHP files. After committing the document, it passes the
 * element holding the character before the caret to a fixed, ordered list of specialised handlers
 * and returns the action of the first one that claims the keypress. If none claims it and the
 * caret is inside a line comment, a comment marker is inserted so the new line continues the
 * comment. Non-PHP files, viewers, read-only documents and a caret at offset 0 are left to other
 * delegates.
 */
package com.jetbrains.php.lang.editor;

import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.editor.enterHandlers.PhpArrayBracketsEnterHandler;
import com.jetbrains.php.lang.editor.enterHandlers.PhpCommentEnterHandler;
import com.jetbrains.php.lang.editor.enterHandlers.PhpDocEnterHandler;
import com.jetbrains.php.lang.editor.enterHandlers.PhpEndTagEnterHandler;
import com.jetbrains.php.lang.editor.enterHandlers.PhpEnterHandlerBase;
import com.jetbrains.php.lang.editor.enterHandlers.PhpHeredocEnterHandler;
import com.jetbrains.php.lang.editor.enterHandlers.PhpInStringEnterHandler;
import com.jetbrains.php.lang.editor.enterHandlers.PhpStartTagEnterHandler;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpEnterHandlerAdapter implements EnterHandlerDelegate, PhpTokenTypes {

  /**
   * Handlers are tried in this order and the first whose beforeEnter returns true wins, so
   * reordering changes which handler takes precedence.
   */
  private static final PhpEnterHandlerBase[] HANDLERS = new PhpEnterHandlerBase[]{
    new PhpDocEnterHandler(),
    new PhpCommentEnterHandler(),
    new PhpStartTagEnterHandler(),
    new PhpArrayBracketsEnterHandler(),
    new PhpInStringEnterHandler(),
    new PhpHeredocEnterHandler(),
    new PhpEndTagEnterHandler()
  };

  public Result preprocessEnter(@NotNull final PsiFile file, @NotNull final Editor editor, @NotNull final Ref<Integer> caretOffsetRef, @NotNull final Ref<Integer> caretAdvance,
                                @NotNull final DataContext dataContext, EditorActionHandler originalHandler)
  {
    if (!(file instanceof PhpFile)) {
      return Result.Continue;
    }

    final Project project = CommonDataKeys.PROJECT.getData(dataContext);

    // Handlers may edit the text, so viewers and non-writable documents are skipped; the project
    // is needed for the document manager.
    if (project == null || editor.isViewer() || !editor.getDocument().isWritable()) {
      return Result.Continue;
    }

    // The commit keeps the PSI in step with the current text before findElementAt reads it.
    PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());

    // Handlers get the editor's caret offset, while the line-comment step below works from
    // caretOffsetRef.
    int caretOffset = editor.getCaretModel().getOffset();

    // At offset 0 there is no character before the caret to look up.
    if (caretOffset == 0) {
      return Result.Continue;
    }

    final Document document = editor.getDocument();
    int lineNumber = document.getLineNumber(caretOffset);

    // Looking up caretOffset - 1 finds the token that ends right at the caret, such as a comment
    // the caret sits after.
    PsiElement element = file.findElementAt(caretOffset - 1);

    // A null element skips the handlers; the line-comment step then returns false as well.
    if (element != null) {
      for (PhpEnterHandlerBase handler : HANDLERS) {
        if (handler.beforeEnter(file, editor, dataContext, project, document, lineNumber, caretOffset, element)) {
          return handler.getNextAction();
        }
      }
    }

    // When the comment was split here, later delegates are skipped and the default Enter still
    // inserts the line break.
    if (handleInsideLineComment(document, caretOffsetRef, caretAdvance, element)) {
      return Result.Default;
    }

    return Result.Continue;
  }

  private static boolean handleInsideLineComment(@NotNull Document document, Ref<Integer> caretOffsetRef, Ref<Integer> caretAdvance, @Nullable PsiElement element) {
    if (element != null && PhpPsiUtil.isOfType(element, PhpTokenTypes.LINE_COMMENT)) {
      // True when the caret sits exactly at the comment's end offset.
      boolean end = element.getTextRange().getEndOffset() == caretOffsetRef.get();
      boolean triple = element.getText().startsWith("///");

      // do nothing on the end of "//" line comment
      if (end && !triple) {
        // A triple-slash comment is still continued at its end, with a fresh prefix.
        return false;
      }

      // caret is in the middle of comment: we will cut spaces before caret and insert "//" there
      int spacesBeforeCaret = 0;

      // At the comment's end nothing is trimmed and spacesBeforeCaret stays 0.
      if (!end) {
        CharSequence docChars = document.getCharsSequence();

        // Counts spaces backwards from the caret, stopping at a non-space or the comment start.
        // Example: in a comment "// ab" followed by three spaces and "cd" with the caret before
        // "cd", the count is 3. The prefix goes in three characters earlier, the break is placed
        // there, and the new line reads "//" followed by the three spaces and "cd".
        for (int i = caretOffsetRef.get() - 1; i >= element.getTextRange().getStartOffset() && docChars.charAt(i) == ' '; i--) {
          ++spacesBeforeCaret;
        }
      }

      // Triple-slash comments get the prefix with a trailing space; others reuse their own marker
      // without one.
      String prefix = triple ? "/// " : getLineCommentPrefix(element);
      document.insertString((int) caretOffsetRef.get() - spacesBeforeCaret, prefix);
      caretOffsetRef.set((int) caretOffsetRef.get() - spacesBeforeCaret);
      // The advance covers the prefix plus the moved spaces; in the example above it is 2 + 3 = 5,
      // leaving the caret before "cd".
      caretAdvance.set(prefix.length() + spacesBeforeCaret);

      return true;
    }

    return false;
  }

  private static String getLineCommentPrefix(@NotNull PsiElement lineComment) {
    // Only the first character decides: a comment starting with '#' keeps '#', and any other
    // starts with "//".
    char firstChar = lineComment.getNode().getChars().charAt(0);
    return firstChar == '#' ? "#" : "//";
  }
}
