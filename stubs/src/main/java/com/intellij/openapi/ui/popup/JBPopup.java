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

  /** Shows the popup over the middle of the component. */
  default void showInCenterOf(Component component) {
    show(new com.intellij.ui.awt.RelativePoint(component, new Point(component.getWidth() / 2, component.getHeight() / 2)));
  }

  void show(RelativePoint point);

  void addListener(JBPopupListener listener);

  boolean isVisible();

  void cancel();

  boolean isDisposed();
}
