package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;

import org.jetbrains.annotations.NotNull;

/** Text edits the PHP insert handlers make at the caret after a completion variant went in. */
public final class PhpInsertHandlerUtil {
  private PhpInsertHandlerUtil() {
  }

  /** Inserts the text at the caret and puts the caret after it. */
  public static void insertStringAtCaret(@NotNull Editor editor, @NotNull String text) {
    int offset = editor.getCaretModel().getOffset();
    editor.getDocument().insertString(offset, text);
    // The caret lands after the inserted text, at offset plus its length.
    editor.getCaretModel().moveToOffset(offset + text.length());
  }

  public static void insertStringAtCaret(@NotNull InsertionContext context, @NotNull String text) {
    insertStringAtCaret(context.getEditor(), text);
  }

  /** Whether the text right after the caret is the given one. */
  public static boolean isStringAtCaret(@NotNull Editor editor, @NotNull String text) {
    int offset = editor.getCaretModel().getOffset();
    CharSequence chars = editor.getDocument().getCharsSequence();
    // False when the text would run past the document's end, which also keeps subSequence in
    // range. An empty text always matches.
    return offset + text.length() <= chars.length() && text.contentEquals(chars.subSequence(offset, offset + text.length()));
  }

  /**
   * Replaces the inserted lookup string with its qualified form (a namespace variant is shown by its last segment but
   * stands for the path below the typed namespace) and puts the caret after it.
   */
  public static void insertQualifier(@NotNull InsertionContext context, @NotNull String qualifier) {
    Document document = context.getDocument();
    document.replaceString(context.getStartOffset(), context.getTailOffset(), qualifier);
    // The start offset precedes the replaced range, so it still holds after the replacement; the
    // caret ends at start plus the qualifier's length.
    context.getEditor().getCaretModel().moveToOffset(context.getStartOffset() + qualifier.length());
  }
}
