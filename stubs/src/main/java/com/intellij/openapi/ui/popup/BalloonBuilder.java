// Stand-in for the platform's BalloonBuilder: a balloon with an HTML message, an icon and a colour, hidden after a
// time (a popup that a Swing timer closes).
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.popup.AbstractPopup;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.Timer;
import java.awt.Color;

/**
 * Puts a label in a plain popup; a fadeout of zero or less keeps it shown until it is hidden or
 * disposed.
 */
public class BalloonBuilder {
  private final String myHtml;
  private final Icon myIcon;
  private final Color myFill;
  private long myFadeoutTime;
  private Disposable myDisposable;

  public BalloonBuilder(String html, Icon icon, Color fillColor) {
    myHtml = html;
    myIcon = icon;
    myFill = fillColor;
  }

  public BalloonBuilder setFadeoutTime(long fadeoutTime) {
    myFadeoutTime = fadeoutTime;
    return this;
  }

  /** The balloon is disposed (hidden) with the disposable. */
  public BalloonBuilder setDisposable(Disposable disposable) {
    myDisposable = disposable;
    return this;
  }

  public Balloon createBalloon() {
    JLabel label = new JLabel("<html>" + myHtml + "</html>", myIcon, JLabel.LEFT);
    if (myFill != null) {
      label.setOpaque(true);
      label.setBackground(myFill);
    }
    AbstractPopup popup = new AbstractPopup(label, null);
    long fadeout = myFadeoutTime;
    Balloon balloon = new Balloon() {
      @Override
      public void show(RelativePoint target, Position preferredPosition) {
        // Unlike the platform, preferredPosition is ignored here.
        popup.show(target);
        if (fadeout > 0) {
          Timer timer = new Timer((int)fadeout, e -> popup.cancel());
          timer.setRepeats(false);
          timer.start();
        }
      }

      @Override
      public void hide() {
        popup.cancel();
      }

      @Override
      public void addListener(JBPopupListener listener) {
        popup.addListener(listener);
      }

      @Override
      public void dispose() {
        popup.cancel();
      }
    };
    if (myDisposable != null) Disposer.register(myDisposable, balloon);
    return balloon;
  }
}
