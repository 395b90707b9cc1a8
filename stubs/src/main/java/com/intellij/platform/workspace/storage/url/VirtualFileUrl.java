// Stand-in for the platform's VirtualFileUrl: the URL of a file in the workspace model, whether or not the file exists.
package com.intellij.platform.workspace.storage.url;

public interface VirtualFileUrl {
  String getUrl();
}
