// Stand-in for the platform's test runner message bundle: its texts are not part of this project, so a message is its key
// with the parameters filled in.
package com.intellij.execution.testframework;

import java.text.MessageFormat;

public final class TestRunnerBundle {
  private TestRunnerBundle() {
  }

  public static String message(String key, Object... params) {
    return MessageFormat.format(key, params);
  }
}
