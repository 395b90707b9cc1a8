// Stand-in for the platform's TextFieldCompletionProvider: completion variants for a text field (a class or namespace
// name typed in a dialog). Applying it to a field gives the field its text; this host shows no completion popup in fields.
package com.intellij.util;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.ui.EditorTextField;

public abstract class TextFieldCompletionProvider implements com.intellij.util.textCompletion.TextCompletionProvider {
  private String myText = "";
  private int myOffset;

  /** The prefix before the offset (the text and offset are kept for the variants asked for next). */
  @Override
  public String getPrefix(String text, int offset) {
    myText = text;
    myOffset = offset;
    return getPrefix(text.substring(0, offset));
  }

  /** Adds the variants for the completed file's text, or (with no parameters) for the text last asked for a prefix. */
  @Override
  public void fillCompletionVariants(com.intellij.codeInsight.completion.CompletionParameters parameters, String prefix,
                                     CompletionResultSet result) {
    String text = parameters != null ? parameters.getOriginalFile().getText() : myText;
    int offset = parameters != null ? parameters.getOffset() : myOffset;
    addCompletionVariants(text, offset, prefix, result);
  }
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
