// Stand-in for the platform's VirtualFileUrlManager: makes workspace-model URLs (one object a URL).
package com.intellij.platform.workspace.storage.url;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VirtualFileUrlManager {
  private final Map<String, VirtualFileUrl> myUrls = new ConcurrentHashMap<>();

  /** The URL object of the URL text (a trailing '/' dropped). */
  public VirtualFileUrl getOrCreateFromUrl(String url) {
    String normalized = url.length() > 1 && url.endsWith("/") && !url.endsWith("://") ? url.substring(0, url.length() - 1) : url;
    return myUrls.computeIfAbsent(normalized, text -> new Url(text, this));
  }

  private record Url(String url, VirtualFileUrlManager manager) implements VirtualFileUrl {
    @Override
    public String getUrl() {
      return url;
    }

    @Override
    public VirtualFileUrl append(String relativePath) {
      String relative = relativePath.replace('\\', '/');
      while (relative.startsWith("/")) relative = relative.substring(1);
      if (relative.isEmpty()) return this;
      return manager.getOrCreateFromUrl(url.endsWith("/") ? url + relative : url + "/" + relative);
    }

    @Override
    public String toString() {
      return url;
    }
  }
}
