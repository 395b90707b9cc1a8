// Stand-in for the platform's ToolWindowId: the ids of the platform's tool windows.
package com.intellij.openapi.wm;

public interface ToolWindowId {
  String RUN = "Run";
  String DEBUG = "Debug";
}
