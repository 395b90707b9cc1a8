// Stand-in for the platform's ContentFactory: makes the contents (tabs) of tool windows.
package com.intellij.ui.content;

import javax.swing.JComponent;

public class ContentFactory {
  private static final ContentFactory INSTANCE = new ContentFactory();

  public static ContentFactory getInstance() {
    return INSTANCE;
  }

  /** A tab showing the component under the display name (locked: not closed by the user). */
  public Content createContent(JComponent component, String displayName, boolean isLockable) {
    // isLockable is ignored here.
    return new Content(component, displayName);
  }
}
