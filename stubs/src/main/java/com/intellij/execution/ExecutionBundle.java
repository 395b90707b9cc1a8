// Stand-in for the platform's execution message bundle: its texts are not part of this project, so a message is its
// key with the parameters filled in.
package com.intellij.execution;

import java.text.MessageFormat;

public final class ExecutionBundle {
  private ExecutionBundle() {
  }

  public static String message(String key, Object... params) {
    return MessageFormat.format(key, params);
  }
}
