// Stand-in for the platform's TextComponentAccessors: text accessors of the platform's own text components.
package com.intellij.openapi.ui;

import com.intellij.ui.TextFieldWithHistory;

public final class TextComponentAccessors {
  /** The whole text of a field with history; setting it also puts it first in the history. */
  public static final TextComponentAccessor<TextFieldWithHistory> TEXT_FIELD_WITH_HISTORY_WHOLE_TEXT = new TextComponentAccessor<>() {
    @Override
    public String getText(TextFieldWithHistory component) {
      return component.getText();
    }

    @Override
    public void setText(TextFieldWithHistory component, String text) {
      component.setText(text);
      component.addCurrentTextToHistory();
    }
  };

  private TextComponentAccessors() {
  }
}
