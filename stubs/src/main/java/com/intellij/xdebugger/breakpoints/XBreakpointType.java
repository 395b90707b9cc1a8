// Stand-in for the platform's XBreakpointType: a kind of breakpoint (its id, title, icons, properties and editor support).
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XBreakpointType<B extends XBreakpoint<P>, P extends XBreakpointProperties> {
  public static final ExtensionPointName<XBreakpointType<?, ?>> EXTENSION_POINT_NAME = ExtensionPointName.create("com.intellij.xdebugger.breakpointType");

  private final String myId;
  private final String myTitle;

  protected XBreakpointType(@NotNull String id, @NotNull String title) {
    myId = id;
    myTitle = title;
  }

  @NotNull
  public final String getId() {
    return myId;
  }

  @NotNull
  public String getTitle() {
    return myTitle;
  }

  @Nullable
  public P createProperties() {
    return null;
  }

  public abstract String getDisplayText(B breakpoint);

  @Nullable
  public XDebuggerEditorsProvider getEditorsProvider(@NotNull B breakpoint, @NotNull Project project) {
    return null;
  }

  public boolean isAddBreakpointButtonVisible() {
    return false;
  }

  @Nullable
  public B addBreakpoint(Project project, JComponent parentComponent) {
    return null;
  }

  /**
   * The icon getters here return null, but the platform's enabled and disabled icons default to
   * its built-in breakpoint icons.
   */
  @Nullable
  public Icon getEnabledIcon() {
    return null;
  }

  @Nullable
  public Icon getDisabledIcon() {
    return null;
  }

  @Nullable
  public Icon getInactiveDependentIcon() {
    return null;
  }

  @Nullable
  public Icon getSuspendNoneIcon() {
    return null;
  }

  @Nullable
  public Icon getMutedEnabledIcon() {
    return null;
  }

  @Nullable
  public Icon getMutedDisabledIcon() {
    return null;
  }

  @Nullable
  public Icon getPendingIcon() {
    return null;
  }

  public String getBreakpointsDialogHelpTopic() {
    return null;
  }

  public String getShortText(B breakpoint) {
    return getDisplayText(breakpoint);
  }
}
