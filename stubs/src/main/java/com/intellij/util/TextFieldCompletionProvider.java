// Stand-in for the platform's TextFieldCompletionProvider: completion variants for a text field (a class or namespace
// name typed in a dialog). Applying it to a field gives the field its text; this host shows no completion popup in fields.
package com.intellij.util;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.ui.EditorTextField;

public abstract class TextFieldCompletionProvider {
  /** Adds the variants for the field's text, with the caret at the offset; prefix is what the variants must match. */
  protected abstract void addCompletionVariants(String text, int offset, String prefix, CompletionResultSet result);

  /** The part of the text before the caret that the variants are matched against. */
  protected String getPrefix(String currentTextPrefix) {
    return currentTextPrefix;
  }

  public void apply(EditorTextField field, String text) {
    field.setText(text);
  }
}
