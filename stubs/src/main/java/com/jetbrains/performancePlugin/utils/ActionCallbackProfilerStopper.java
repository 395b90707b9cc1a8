// Stand-in for the performance plug-in's ActionCallbackProfilerStopper: an action callback (no profiler runs here).
package com.jetbrains.performancePlugin.utils;

import com.intellij.openapi.util.ActionCallback;

public class ActionCallbackProfilerStopper extends ActionCallback {
}
