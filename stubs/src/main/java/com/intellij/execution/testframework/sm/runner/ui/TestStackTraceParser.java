// Stand-in for the platform's TestStackTraceParser: what a failed test's stack trace tells: the failed line, the failed
// method, the error message and the top line of the trace.
package com.intellij.execution.testframework.sm.runner.ui;

public class TestStackTraceParser {
  private final int myFailedLine;
  private final String myFailedMethodName;
  private final String myErrorMessage;
  private final String myTopLocationLine;

  /**
   * Holds the values given, unlike the platform's, which parses them from a stack trace.
   */
  public TestStackTraceParser(int failedLine, String failedMethodName, String errorMessage, String topLocationLine) {
    myFailedLine = failedLine;
    myFailedMethodName = failedMethodName;
    myErrorMessage = errorMessage;
    myTopLocationLine = topLocationLine;
  }

  public int getFailedLine() {
    return myFailedLine;
  }

  public String getFailedMethodName() {
    return myFailedMethodName;
  }

  public String getErrorMessage() {
    return myErrorMessage;
  }

  public String getTopLocationLine() {
    return myTopLocationLine;
  }
}
