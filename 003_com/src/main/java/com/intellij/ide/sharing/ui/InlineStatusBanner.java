package com.intellij.ide.sharing.ui;

import com.intellij.ui.EditorNotificationPanel;
import com.intellij.ui.InlineBanner;

/** A banner of a {@link BannerPanel} with a fixed status. */
final class InlineStatusBanner extends InlineBanner {
  /**
   * The panel is not kept; only the html and status reach InlineBanner.
   */
  InlineStatusBanner(BannerPanel<?> panel, String html, EditorNotificationPanel.Status status) {
    super(html, status);
  }
}
