// Stand-in for the platform's BrowserUtil: opens a link in the desktop's browser where there is one.
package com.intellij.ide;

import com.intellij.openapi.diagnostic.Logger;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

public final class BrowserUtil {
  private static final Logger LOG = Logger.getInstance(BrowserUtil.class);

  private BrowserUtil() {
  }

  /** Opens the link for the project (the desktop's browser here, as for any link). */
  public static void browse(String url, com.intellij.openapi.project.Project project) {
    browse(url);
  }

  public static void browse(String url) {
    if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
      LOG.info("No browser to open " + url);
      return;
    }
    try {
      Desktop.getDesktop().browse(URI.create(url));
    }
    catch (IOException e) {
      LOG.warn("Cannot open " + url + ": " + e.getMessage());
    }
  }
}
