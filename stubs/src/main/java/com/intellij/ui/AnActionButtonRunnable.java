// Stand-in for the platform's AnActionButtonRunnable: what a toolbar decorator's button does.
package com.intellij.ui;

public interface AnActionButtonRunnable {
  void run(AnActionButton button);
}
