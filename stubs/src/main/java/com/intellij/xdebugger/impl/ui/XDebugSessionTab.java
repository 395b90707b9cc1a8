// Stand-in for the platform's XDebugSessionTab: the tab a debug session is shown in, with the session's run content.
package com.intellij.xdebugger.impl.ui;

import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.Disposable;

import org.jetbrains.annotations.Nullable;

public class XDebugSessionTab implements Disposable {
  private final RunContentDescriptor myRunContentDescriptor;

  public XDebugSessionTab(@Nullable RunContentDescriptor runContentDescriptor) {
    myRunContentDescriptor = runContentDescriptor;
  }

  @Nullable
  public RunContentDescriptor getRunContentDescriptor() {
    return myRunContentDescriptor;
  }

  @Override
  public void dispose() {
  }
}
