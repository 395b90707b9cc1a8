package com.intellij.ide.gdpr.dialog;

import com.intellij.ide.BrowserUtil;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/** Opens a link of the consent text in the browser when it is clicked. */
final class HyperlinkHandler implements HyperlinkListener {
  private final StatisticsConsentPanel owner;
  private final JEditorPane pane;

  HyperlinkHandler(StatisticsConsentPanel owner, JEditorPane pane) {
    this.owner = owner;
    this.pane = pane;
  }

  @Override
  public void hyperlinkUpdate(HyperlinkEvent e) {
    // Hover events are ignored, and so are links whose href gives no URL (getURL() is null, as for
    // a relative href with no base).
    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
      BrowserUtil.browse(e.getURL().toString());
    }
  }
}
