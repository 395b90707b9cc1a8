package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Document;

import org.jetbrains.annotations.NotNull;

/**
 * Inserts a PHPDoc tag name; the standard instance follows it with a space (where none follows already), so the tag's
 * value can be typed at once, the other ("@inheritDoc", which takes no value) with nothing.
 */
public final class PhpDocTagInsertHandler implements InsertHandler<LookupElement> {
  public static final PhpDocTagInsertHandler INSTANCE = new PhpDocTagInsertHandler(true);
  public static final PhpDocTagInsertHandler INSTANCE_WITHOUT_SPACE_SYMBOL = new PhpDocTagInsertHandler(false);

  private final boolean myAddSpace;

  private PhpDocTagInsertHandler(boolean addSpace) {
    myAddSpace = addSpace;
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
    // INSTANCE_WITHOUT_SPACE_SYMBOL leaves the inserted tag and the caret as they are.
    if (!myAddSpace) return;
    Document document = context.getDocument();
    int tail = context.getTailOffset();
    CharSequence text = document.getCharsSequence();
    // A space already after the tag is reused. The tail check keeps charAt in range when the tag
    // ends the document.
    if (tail < text.length() && text.charAt(tail) == ' ') {
      context.getEditor().getCaretModel().moveToOffset(tail + 1);
      return;
    }
    // Example: "@param|" becomes "@param |".
    document.insertString(tail, " ");
    context.getEditor().getCaretModel().moveToOffset(tail + 1);
  }
}
