/*
 * After a property hook call is completed, adds `()` unless `(` already follows the caret, and
 * leaves the caret between the parentheses.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Document;

import org.jetbrains.annotations.NotNull;

class PhpPropertyHookCallInsertHandler implements InsertHandler<LookupElement> {
  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
    int caretOffset = context.getEditor().getCaretModel().getOffset();
    Document document = context.getDocument();
    // With the caret at the very end of the document, nothing is inserted.
    if (caretOffset < document.getTextLength() && document.getText().charAt(caretOffset) != '(') {
      document.insertString(caretOffset, "()");
      context.getEditor().getCaretModel().moveToOffset(caretOffset + 1);
    }
  }
}
