// Stand-in for the platform's ListPopupStep: a popup step that lists values, each with its text and an optional
// separator above it.
package com.intellij.openapi.ui.popup;

import java.util.List;

public interface ListPopupStep<T> extends PopupStep<T> {
  List<T> getValues();

  String getTextFor(T value);

  default ListSeparator getSeparatorAbove(T value) {
    return null;
  }
}
