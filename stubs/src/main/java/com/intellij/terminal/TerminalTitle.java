// Stand-in for the platform's TerminalTitle: a terminal tab's title (the default one it was opened with).
package com.intellij.terminal;

public final class TerminalTitle {
  private final String myDefaultTitle;

  public TerminalTitle(String defaultTitle) {
    myDefaultTitle = defaultTitle;
  }

  public String getDefaultTitle() {
    return myDefaultTitle;
  }
}
