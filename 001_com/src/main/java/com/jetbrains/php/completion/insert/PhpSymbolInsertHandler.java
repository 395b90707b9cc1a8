/*
 * Inserts one fixed character after a completed lookup item, unless the user already typed that
 * character to finish completion. Four shared instances cover space, colon, semicolon and
 * assignment. Two private subclasses first deal with a `(set)` that follows the caret, and then
 * defer to the base logic. When the character is already under the caret, the caret steps over it
 * instead of adding a duplicate.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

import org.jetbrains.annotations.NotNull;

public class PhpSymbolInsertHandler implements InsertHandler<LookupElement> {
  public static final PhpSymbolInsertHandler SPACE = new PhpSymbolInsertHandler(' ');
  public static final PhpSymbolInsertHandler COLON = new PhpSymbolInsertHandler(':');
  public static final PhpSymbolInsertHandler SEMICOLON = new PhpSymbolInsertHandler(';');
  public static final PhpSymbolInsertHandler ASSIGN = new PhpSymbolInsertHandler('=');

  public static final PhpSymbolInsertHandler ASYMMETRIC_VISIBILITY = new PhpAsymmetricVisibilityModifierInsertHandler();
  public static final PhpSymbolInsertHandler VISIBILITY = new PhpVisibilityModifierInsertHandler();

  private final char symbol;
  /**
   * When true, the symbol is inserted even if the same character already follows the caret.
   */
  private final boolean insertUnconditionally;

  public PhpSymbolInsertHandler(char symbol) {
    this(symbol, false);
  }

  public PhpSymbolInsertHandler(char symbol, boolean insertUnconditionally) {
    this.symbol = symbol;
    this.insertUnconditionally = insertUnconditionally;
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
    char completionChar = context.getCompletionChar();
    // Completing by typing the symbol itself, for example `;` on a SEMICOLON handler, makes this
    // handler do nothing.
    if (completionChar != symbol) {
      Editor editor = context.getEditor();
      Project project = editor.getProject();
      // Without a project on the editor, nothing is inserted or moved.
      if (project != null) {
        if (insertUnconditionally || !isSymbolAtPlace(editor)) {
          PhpInsertHandlerUtil.insertStringAtCaret(editor, String.valueOf(symbol));
        }
        else {
          CaretModel caretModel = editor.getCaretModel();
          // Example: text `foo;` with the caret at 3 and symbol `;`: the caret moves to 4, past
          // the existing semicolon, and no second one is added.
          caretModel.moveToOffset(caretModel.getOffset() + 1);
        }
      }
    }
  }

  private boolean isSymbolAtPlace(@NotNull Editor editor) {
    int caretOffset = editor.getCaretModel().getOffset();
    Document document = editor.getDocument();
    // The length check keeps charAt in range when the caret is at the very end of the document,
    // where no symbol can follow.
    return document.getTextLength() > caretOffset && document.getCharsSequence().charAt(caretOffset) == symbol;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getClass().getSimpleName()).append(": ");
    // The four preset symbols print as their constant names, and any other symbol prints as the
    // character itself.
    if (symbol == ' ') {
      sb.append("SPACE");
    }
    else if (symbol == ':') {
      sb.append("COLON");
    }
    else if (symbol == ';') {
      sb.append("SEMICOLON");
    }
    else if (symbol == '=') {
      sb.append("ASSIGN");
    }
    else {
      sb.append(symbol);
    }
    return sb.toString();
  }

  private static class PhpAsymmetricVisibilityModifierInsertHandler extends PhpSymbolInsertHandler {
    private PhpAsymmetricVisibilityModifierInsertHandler() {
      super(' ');
    }

    @Override
    public void handleInsert(InsertionContext context, @NotNull LookupElement item) {
      Document document = context.getEditor().getDocument();
      int startOffset = context.getEditor().getCaretModel().getOffset();
      int endOffset = startOffset + "(set)".length();
      // Example: caret at 10 gives endOffset 15, so the document must be longer than 15; a `(set)`
      // ending exactly at the end of the document is not matched.
      if (document.getTextLength() > endOffset) {
        String text = document.getText(TextRange.create(startOffset, endOffset));
        if (text.equals("(set)")) {
          document.deleteString(startOffset, endOffset);
        }
      }
      super.handleInsert(context, item);
    }
  }

  private static class PhpVisibilityModifierInsertHandler extends PhpSymbolInsertHandler {
    private PhpVisibilityModifierInsertHandler() {
      super(' ');
    }

    @Override
    public void handleInsert(InsertionContext context, @NotNull LookupElement item) {
      Document document = context.getEditor().getDocument();
      int startOffset = context.getEditor().getCaretModel().getOffset();
      int endOffset = startOffset + "(set)".length();
      if (document.getTextLength() > endOffset) {
        String text = document.getText(TextRange.create(startOffset, endOffset));
        if (text.equals("(set)")) {
          context.getEditor().getCaretModel().moveToOffset(endOffset);
        }
      }
      super.handleInsert(context, item);
    }
  }
}
