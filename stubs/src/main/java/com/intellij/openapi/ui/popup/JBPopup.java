// Stand-in for the platform's JBPopup: a popup window with a component, shown near an editor's caret, a component or
// a point on the screen; its listeners are told when it shows and closes.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.ui.awt.RelativePoint;

import java.awt.Component;
import java.awt.Point;

public interface JBPopup {
  void showInBestPositionFor(Editor editor);

  void showInBestPositionFor(DataContext dataContext);

  void showInScreenCoordinates(Component owner, Point point);

  void showUnderneathOf(Component component);

  void showInFocusCenter();

  void show(RelativePoint point);

  void addListener(JBPopupListener listener);

  boolean isVisible();

  void cancel();

  boolean isDisposed();
}
