// Stand-in for the platform's HoverHyperlinkLabel: a label whose text shows as a link while the mouse is over it;
// clicking it tells the hyperlink listeners (the event's description is the text).
package com.intellij.ui;

import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HoverHyperlinkLabel extends JLabel {
  private final List<HyperlinkListener> myListeners = new CopyOnWriteArrayList<>();
  private String myText;
  private boolean myHovered;

  public HoverHyperlinkLabel(String text) {
    setText(text);
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e) {
        myHovered = true;
        setText(myText);
      }

      @Override
      public void mouseExited(MouseEvent e) {
        myHovered = false;
        setText(myText);
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        HyperlinkEvent event = new HyperlinkEvent(HoverHyperlinkLabel.this, HyperlinkEvent.EventType.ACTIVATED, null, myText);
        for (HyperlinkListener listener : myListeners) listener.hyperlinkUpdate(event);
      }
    });
  }

  @Override
  public void setText(String text) {
    myText = text;
    super.setText(myHovered && text != null ? "<html><u>" + text + "</u></html>" : text);
  }

  /** The text as it was set, without the hover markup. */
  public String getOriginalText() {
    return myText;
  }

  public void addHyperlinkListener(HyperlinkListener listener) {
    myListeners.add(listener);
  }

  public void removeHyperlinkListener(HyperlinkListener listener) {
    myListeners.remove(listener);
  }
}
