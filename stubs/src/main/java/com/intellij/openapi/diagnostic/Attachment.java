// Stand-in for the platform's Attachment: a named text added to a logged error.
package com.intellij.openapi.diagnostic;

public final class Attachment {
  private final String myPath;
  private final String myDisplayText;

  public Attachment(String path, String content) {
    myPath = path;
    myDisplayText = content;
  }

  public String getPath() {
    return myPath;
  }

  public String getDisplayText() {
    return myDisplayText;
  }
}
