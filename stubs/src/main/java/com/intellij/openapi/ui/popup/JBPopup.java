// Stand-in for the platform's JBPopup: a popup window with a component, shown near an editor's caret.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.editor.Editor;

public interface JBPopup {
  void showInBestPositionFor(Editor editor);

  void cancel();

  boolean isDisposed();
}
