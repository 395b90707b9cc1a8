// Stand-in for the platform's StatusBar: the bar at the bottom of a project frame.
package com.intellij.openapi.wm;

public interface StatusBar {
}
