// Stand-in for the platform's DumbAwareRunnable: a runnable that may run while indexes are not ready.
package com.intellij.openapi.project;

public interface DumbAwareRunnable extends Runnable, DumbAware {
}
