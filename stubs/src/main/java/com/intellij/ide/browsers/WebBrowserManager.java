// Stand-in for the platform's WebBrowserManager: the browsers configured in the IDE (none until added), each active, and
// whether the editor offers them on hover (for files in general and for XML files: on, the IDE's defaults; this host has
// no settings page that turns them off).
package com.intellij.ide.browsers;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WebBrowserManager {
  private static final WebBrowserManager INSTANCE = new WebBrowserManager();
  private final List<WebBrowser> myBrowsers = new CopyOnWriteArrayList<>();

  public static WebBrowserManager getInstance() {
    return INSTANCE;
  }

  @NotNull
  public WebBrowser addBrowser(@NotNull UUID id, @NotNull String name, @Nullable String path) {
    WebBrowser browser = new WebBrowser(id, name, path);
    myBrowsers.add(browser);
    return browser;
  }

  /** The configured browsers, in the order they were added. */
  @NotNull
  public List<WebBrowser> getBrowsers() {
    return List.copyOf(myBrowsers);
  }

  /** The browsers that may be offered: every configured one. */
  @NotNull
  public List<WebBrowser> getActiveBrowsers() {
    return getBrowsers();
  }

  public boolean isShowBrowserHover() {
    return true;
  }

  public boolean isShowBrowserHoverXml() {
    return true;
  }

  @Nullable
  public WebBrowser findBrowserById(@Nullable String id) {
    for (WebBrowser browser : myBrowsers) {
      if (browser.getId().toString().equals(id)) return browser;
    }
    return null;
  }
}
