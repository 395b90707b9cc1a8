// Stand-in for the platform's XDebuggerSettingsManager: the debugger's application settings; disposed with the application, and what is
// registered under it with it.
package com.intellij.xdebugger.settings;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;

@Service(Service.Level.APP)
public final class XDebuggerSettingsManager implements Disposable {
  public static XDebuggerSettingsManager getInstance() {
    return ApplicationManager.getApplication().getService(XDebuggerSettingsManager.class);
  }

  @Override
  public void dispose() {
  }
}
