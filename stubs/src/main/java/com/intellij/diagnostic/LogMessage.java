// Stand-in for the platform's LogMessage: an IDE error with its message and throwable.
package com.intellij.diagnostic;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class LogMessage {
  private final Throwable throwable;
  private final String message;

  public LogMessage(Throwable throwable, String message) {
    this.throwable = throwable;
    this.message = message;
  }

  public Throwable getThrowable() {
    return throwable;
  }

  public String getMessage() {
    return message != null ? message : String.valueOf(throwable);
  }

  public String getThrowableText() {
    StringWriter text = new StringWriter();
    throwable.printStackTrace(new PrintWriter(text));
    return text.toString();
  }
}
