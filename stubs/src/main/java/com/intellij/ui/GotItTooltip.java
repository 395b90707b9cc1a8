// Stand-in for the platform's GotItTooltip: a balloon that introduces a component (a header, a text and an icon); it
// shows at most the given number of times for its id (counted in the PropertiesComponent) and goes with its owner.
package com.intellij.ui;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.awt.RelativePoint;
import kotlin.jvm.functions.Function2;

import javax.swing.Icon;
import javax.swing.JComponent;
import java.awt.Component;
import java.awt.Point;

public class GotItTooltip {
  public static final Function2<Component, Balloon, Point> BOTTOM_MIDDLE = (c, b) -> new Point(c.getWidth() / 2, c.getHeight());
  public static final Function2<Component, Balloon, Point> BOTTOM_LEFT = (c, b) -> new Point(0, c.getHeight());
  public static final Function2<Component, Balloon, Point> TOP_MIDDLE = (c, b) -> new Point(c.getWidth() / 2, 0);

  private final String myId;
  private final String myText;
  private final Disposable myParentDisposable;
  private int myShowCount = 1;
  private String myHeader = "";
  private Icon myIcon;
  private String myLinkLabel;
  private Runnable myLinkAction;
  private Balloon myBalloon;
  private Balloon.Position myPosition = Balloon.Position.below;

  public GotItTooltip(String id, String text, Disposable parentDisposable) {
    myId = id;
    myText = text;
    myParentDisposable = parentDisposable;
  }

  public GotItTooltip withShowCount(int count) {
    myShowCount = count;
    return this;
  }

  public GotItTooltip withHeader(String header) {
    myHeader = header;
    return this;
  }

  public GotItTooltip withIcon(Icon icon) {
    myIcon = icon;
    return this;
  }

  /** A link under the text that runs the action. */
  public GotItTooltip withLink(String linkLabel, Runnable action) {
    myLinkLabel = linkLabel;
    myLinkAction = action;
    return this;
  }

  /** On which side of its point the balloon is shown. */
  public GotItTooltip withPosition(Balloon.Position position) {
    myPosition = position;
    return this;
  }

  /** Ties the tooltip to an action's presentation: it is shown where that action's button is (no toolbar here). */
  public void assignTo(com.intellij.openapi.actionSystem.Presentation presentation,
                       Function2<? super Component, ? super Balloon, ? extends Point> position) {
  }

  /** Hides the balloon shown, if any. */
  public void hidePopup() {
    if (myBalloon != null) myBalloon.hide();
    myBalloon = null;
  }

  /** Shows the balloon at the point the position gives, unless it was shown its number of times already. */
  public void show(JComponent component, Function2<? super Component, ? super Balloon, ? extends Point> position) {
    String key = "got.it.tooltip." + myId;
    PropertiesComponent properties = PropertiesComponent.getInstance();
    String shown = properties.getValue(key);
    int count = shown == null ? 0 : Integer.parseInt(shown);
    if (count >= myShowCount || !component.isShowing()) return;
    properties.setValue(key, String.valueOf(count + 1));
    String html = myHeader.isEmpty() ? myText : "<b>" + myHeader + "</b><br>" + myText;
    if (myLinkLabel != null) html += "<br><a href=\"link\">" + myLinkLabel + "</a>";
    javax.swing.event.HyperlinkListener listener = e -> {
      if (e.getEventType() == javax.swing.event.HyperlinkEvent.EventType.ACTIVATED && myLinkAction != null) myLinkAction.run();
    };
    Balloon balloon = JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(html, myIcon, null, listener).createBalloon();
    myBalloon = balloon;
    if (myParentDisposable != null) Disposer.register(myParentDisposable, balloon);
    balloon.show(new RelativePoint(component, position.invoke(component, balloon)), myPosition);
  }
}
