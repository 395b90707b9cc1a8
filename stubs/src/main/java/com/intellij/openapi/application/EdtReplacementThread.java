// Stand-in for the platform's EdtReplacementThread: the thread a task's callbacks run on.
package com.intellij.openapi.application;

public enum EdtReplacementThread {
  EDT, WT, EDT_WITH_IW
}
