package com.intellij.ide.remote;

/** Ends the reading of {@link JsonDispatch} once its visitor has what it needs. */
final class StopSignal extends RuntimeException {
  /**
   * No message, cause, suppression or stack trace, so throwing it to stop reading stays cheap.
   */
  StopSignal() {
    super(null, null, false, false);
  }
}
