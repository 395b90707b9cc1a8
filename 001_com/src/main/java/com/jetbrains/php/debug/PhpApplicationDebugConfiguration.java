/*
 * Holds application-wide PHP debugger preferences and persists them in php.xml under the
 * PhpDebugGeneral component. The IDE platform serializes the object returned by getState and hands
 * a deserialized State back through loadState, so all reads and writes go through the single State
 * instance held here. Callers reach it through getInstance as an application service, so every
 * project shares the same values.
 */
package com.jetbrains.php.debug;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.SettingsCategory;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.annotations.Attribute;

import org.jetbrains.annotations.NotNull;

@com.intellij.openapi.components.State(name = "PhpDebugGeneral", storages = @Storage("php.xml"), category = SettingsCategory.TOOLS)
public class PhpApplicationDebugConfiguration implements PersistentStateComponent<PhpApplicationDebugConfiguration.State> {
  /**
   * Starts with the defaults declared in State, which stay in use until the platform calls
   * loadState with stored values.
   */
  private State myState = new State();

  /**
   * Resolved as an application-level service, so the same instance is returned however many
   * projects are open.
   */
  public static PhpApplicationDebugConfiguration getInstance() {
    return ApplicationManager.getApplication().getService(PhpApplicationDebugConfiguration.class);
  }

  @Override
  public @NotNull State getState() {
    // Returns the live object rather than a copy, so changes made through its setters are what
    // gets saved next.
    return myState;
  }

  @Override
  public void loadState(@NotNull State state) {
    // Replaces the whole State object, so code holding the previous State keeps reading the old
    // values.
    myState = state;
  }

  public static class State {
    private boolean myXdebugNotifyAboutResolvedBreakpoints = true;
    private boolean myXdebugResolveBreakpoints = true;
    private boolean myXdebugMoveToResolveBreakpoints = true;
    private boolean myXdebugReturnFunctionValueDebugging = true;
    private boolean myEnableDfaAssist = true;
    private boolean myEnableDfaAssistGrayMode = true;

    /**
     * Changing any of these attribute strings makes previously saved values load as their
     * defaults.
     */
    @Attribute("xdebug_notify_resolved_breakpoints")
    public boolean isXdebugNotifyAboutResolvedBreakpoints() {
      return myXdebugNotifyAboutResolvedBreakpoints;
    }

    public void setXdebugNotifyAboutResolvedBreakpoints(boolean xdebugNotifyAboutResolvedBreakpoints) {
      myXdebugNotifyAboutResolvedBreakpoints = xdebugNotifyAboutResolvedBreakpoints;
    }

    @Attribute("xdebug_resolve_breakpoints")
    public boolean isXdebugResolveBreakpoints() {
      return myXdebugResolveBreakpoints;
    }

    public void setXdebugResolveBreakpoints(boolean xdebugResolveBreakpoints) {
      myXdebugResolveBreakpoints = xdebugResolveBreakpoints;
    }

    @Attribute("xdebug_return_function_value_debugging")
    public boolean isXdebugReturnFunctionValueDebugging() {
      return myXdebugReturnFunctionValueDebugging;
    }

    public void setXdebugReturnFunctionValueDebugging(boolean xdebugReturnFunctionValueDebugging) {
      myXdebugReturnFunctionValueDebugging = xdebugReturnFunctionValueDebugging;
    }

    @Attribute("xdebug_move_to_resolve_breakpoints")
    public boolean isXdebugMoveToResolveBreakpoints() {
      return myXdebugMoveToResolveBreakpoints;
    }

    public void setXdebugMoveToResolveBreakpoints(boolean xdebugMoveToResolveBreakpoints) {
      myXdebugMoveToResolveBreakpoints = xdebugMoveToResolveBreakpoints;
    }

    @Attribute("xdebug_enable_dfa_assist")
    public boolean isEnableDfaAssist() {
      return myEnableDfaAssist;
    }

    public void setEnableDfaAssist(boolean enableDfaAssist) {
      myEnableDfaAssist = enableDfaAssist;
    }

    @Attribute("xdebug_enable_dfa_assist_gray_mode")
    public boolean isEnableDfaAssistGrayMode() {
      return myEnableDfaAssistGrayMode;
    }

    public void setEnableDfaAssistGrayMode(boolean enableDfaAssistGrayMode) {
      myEnableDfaAssistGrayMode = enableDfaAssistGrayMode;
    }
  }
}
