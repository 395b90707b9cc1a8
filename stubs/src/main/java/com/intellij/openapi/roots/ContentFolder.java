// Stand-in for the platform's ContentFolder: a folder of a content entry (a source or excluded folder), by URL.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;

public abstract class ContentFolder {
  private final ContentEntry myContentEntry;
  private final String myUrl;

  protected ContentFolder(ContentEntry contentEntry, String url) {
    myContentEntry = contentEntry;
    myUrl = url;
  }

  public ContentEntry getContentEntry() {
    return myContentEntry;
  }

  public String getUrl() {
    return myUrl;
  }

  public VirtualFile getFile() {
    return VirtualFileManager.getInstance().findFileByUrl(myUrl);
  }

  abstract ContentFolder copyTo(ContentEntry entry);
}
