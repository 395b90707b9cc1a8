// Stand-in for the platform's NotificationListener: told when a link in a notification is followed.
package com.intellij.notification;

import javax.swing.event.HyperlinkEvent;

@FunctionalInterface
public interface NotificationListener {
  void hyperlinkUpdate(Notification notification, HyperlinkEvent event);

  /** Opens the link's URL in the desktop's browser. */
  NotificationListener URL_OPENING_LISTENER = (notification, event) -> {
    if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED && event.getURL() != null) {
      com.intellij.ide.BrowserUtil.browse(event.getURL().toString());
    }
  };

  abstract class Adapter implements NotificationListener {
    @Override
    public final void hyperlinkUpdate(Notification notification, HyperlinkEvent event) {
      if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) hyperlinkActivated(notification, event);
    }

    protected abstract void hyperlinkActivated(Notification notification, HyperlinkEvent event);
  }
}
