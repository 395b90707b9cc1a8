/*
 * One shared handler that changes the document only at the completion's start offset, adding at
 * most one "$" there.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;

import org.jetbrains.annotations.NotNull;

/** Variables are offered by name: the "$" goes in front of the inserted name unless it is already there. */
public final class PhpVariableInsertHandler implements InsertHandler<LookupElement> {
  private static final PhpVariableInsertHandler INSTANCE = new PhpVariableInsertHandler();

  private PhpVariableInsertHandler() {
  }

  public static PhpVariableInsertHandler getInstance() {
    return INSTANCE;
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
    int start = context.getStartOffset();
    CharSequence text = context.getDocument().getCharsSequence();
    // A "$" at the start or just before it counts as present: after typing "$fo", or with a
    // variant that begins with "$", nothing is added. The bounds checks keep charAt in range at
    // either end of the document.
    if (start < text.length() && text.charAt(start) == '$') return;
    if (start > 0 && text.charAt(start - 1) == '$') return;
    context.getDocument().insertString(start, "$");
  }
}
