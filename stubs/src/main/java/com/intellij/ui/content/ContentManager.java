// Stand-in for the platform's ContentManager: the contents (tabs) of a tool window, there once the window's content has
// been made.
package com.intellij.ui.content;

import java.util.List;

public interface ContentManager {
  default ContentFactory getFactory() {
    return ContentFactory.getInstance();
  }

  void addContent(Content content);

  List<Content> getContents();
}
