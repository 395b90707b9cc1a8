// Stand-in for the platform's BaseOutputReader: only its reading options (blocking or not) are used here.
package com.intellij.util.io;

public abstract class BaseOutputReader {
  public static class Options {
    public static final Options BLOCKING = new Options(true);
    public static final Options NON_BLOCKING = new Options(false);

    private final boolean myBlocking;

    private Options(boolean blocking) {
      myBlocking = blocking;
    }

    /** For a process that prints little: blocking reads (no polling). */
    public static Options forMostlySilentProcess() {
      return BLOCKING;
    }

    public boolean isBlocking() {
      return myBlocking;
    }
  }
}
