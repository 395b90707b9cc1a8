// Stand-in for the platform's Balloon: a message shown next to a point for a while.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;
import com.intellij.ui.awt.RelativePoint;

public interface Balloon extends Disposable {
  enum Position {
    below, above, atLeft, atRight
  }

  void show(RelativePoint target, Position preferredPosition);

  void hide();

  void addListener(JBPopupListener listener);
}
