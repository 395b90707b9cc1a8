// Stand-in for the platform's HyperlinkLabel: a label with a link part; clicking the label tells the hyperlink
// listeners (with the link's target, if one was set).
package com.intellij.ui;

import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Any click on the enabled label fires, while the platform's label fires only for clicks on the
 * link text.
 */
public class HyperlinkLabel extends JLabel {
  private final List<HyperlinkListener> myListeners = new CopyOnWriteArrayList<>();
  private String myTarget;

  public HyperlinkLabel() {
    this("");
  }

  public HyperlinkLabel(String text) {
    setHyperlinkText(text);
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (isEnabled()) fireHyperlinkEvent();
      }
    });
  }

  private void fireHyperlinkEvent() {
    URL url = null;
    try {
      if (myTarget != null) url = URI.create(myTarget).toURL();
    }
    catch (MalformedURLException | IllegalArgumentException ignored) {
    }
    HyperlinkEvent event = new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, url, myTarget);
    for (HyperlinkListener listener : myListeners) listener.hyperlinkUpdate(event);
  }

  public void setHyperlinkText(String linkText) {
    super.setText("<html><a href=''>" + linkText + "</a></html>");
  }

  public void setHtmlText(String text) {
    super.setText("<html>" + text + "</html>");
  }

  /**
   * Only stores the target for the event, while the platform's label also opens the target in a
   * browser when clicked.
   */
  public void setHyperlinkTarget(String url) {
    myTarget = url;
  }

  public void addHyperlinkListener(HyperlinkListener listener) {
    myListeners.add(listener);
  }
}
