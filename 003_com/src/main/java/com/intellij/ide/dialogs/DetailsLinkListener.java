package com.intellij.ide.dialogs;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import java.util.concurrent.atomic.AtomicBoolean;

/** The "details" link of a {@link SubscriptionTipsPanel}: each click shows or hides the details pane. */
final class DetailsLinkListener implements HyperlinkListener {
  private final SubscriptionTipsPanel panel;
  private final AtomicBoolean detailsShown;
  private final JEditorPane detailsPane;

  DetailsLinkListener(SubscriptionTipsPanel panel, AtomicBoolean detailsShown, JEditorPane detailsPane) {
    this.panel = panel;
    this.detailsShown = detailsShown;
    this.detailsPane = detailsPane;
  }

  @Override
  public void hyperlinkUpdate(HyperlinkEvent e) {
    // Hover enter and exit events also arrive here; only a click toggles.
    if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
    // The shown state lives in the shared flag rather than in the pane, so everything holding that
    // flag stays in step.
    boolean shown = !detailsShown.get();
    detailsShown.set(shown);
    detailsPane.setVisible(shown);
    // Revalidate so the panel's layout grows or shrinks with the pane.
    panel.revalidate();
  }
}
