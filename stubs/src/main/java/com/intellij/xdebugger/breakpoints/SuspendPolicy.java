// Stand-in for the platform's SuspendPolicy: what a breakpoint suspends when it is hit.
package com.intellij.xdebugger.breakpoints;

public enum SuspendPolicy {
  ALL, THREAD, NONE
}
