// Stand-in for the platform's BrowserLauncher: opens a URL in the given browser (its executable is run with the URL), else in the
// system's default browser when the desktop has one.
package com.intellij.ide.browsers;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BrowserLauncher {
  private static final Logger LOG = Logger.getInstance(BrowserLauncher.class);
  private static final BrowserLauncher INSTANCE = new BrowserLauncher();

  public static BrowserLauncher getInstance() {
    return INSTANCE;
  }

  public void browse(@NotNull String url, @Nullable WebBrowser browser, @Nullable Project project) {
    try {
      if (browser != null && browser.getPath() != null) {
        new ProcessBuilder(browser.getPath(), url).start();
      }
      else if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(URI.create(url));
      }
      else {
        LOG.warn("No browser to open " + url);
      }
    }
    catch (IOException | IllegalArgumentException e) {
      LOG.warn("Cannot open " + url, e);
    }
  }
}
