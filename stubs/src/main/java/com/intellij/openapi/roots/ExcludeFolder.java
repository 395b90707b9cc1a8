// Stand-in for the platform's ExcludeFolder: a folder whose files are not part of the project's content.
package com.intellij.openapi.roots;

public final class ExcludeFolder extends ContentFolder {
  ExcludeFolder(ContentEntry contentEntry, String url) {
    super(contentEntry, url);
  }

  @Override
  ExcludeFolder copyTo(ContentEntry entry) {
    return new ExcludeFolder(entry, getUrl());
  }
}
