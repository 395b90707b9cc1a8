// Stand-in for the platform's VirtualFileUrl: the URL of a file in the workspace model, whether or not the file exists.
package com.intellij.platform.workspace.storage.url;

public interface VirtualFileUrl {
  String getUrl();

  /** The URL of the path under this one. */
  VirtualFileUrl append(String relativePath);

  /** The last name of the URL's path. */
  default String getFileName() {
    String url = getUrl();
    return url.substring(url.lastIndexOf('/') + 1);
  }

  /** The path the URL names (its protocol dropped). */
  default String getPresentableUrl() {
    String url = getUrl();
    int index = url.indexOf("://");
    return index < 0 ? url : url.substring(index + 3);
  }
}
