// Stand-in for the platform's Executor: a way of running a configuration (run, debug), by id, with the texts and icons of
// its actions and the tool window its runs are shown in.
package com.intellij.execution;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public abstract class Executor {
  @NotNull
  public abstract String getId();

  /**
   * Abstract in the platform; here it defaults to the executor's id.
   */
  public String getToolWindowId() {
    return getId();
  }

  public Icon getToolWindowIcon() {
    return getIcon();
  }

  public Icon getIcon() {
    return null;
  }

  public Icon getDisabledIcon() {
    return getIcon();
  }

  public String getDescription() {
    return getActionName();
  }

  public String getActionName() {
    return getId();
  }

  public String getStartActionText() {
    return getActionName();
  }

  public String getStartActionText(@NotNull String configurationName) {
    return getStartActionText() + " '" + shortenNameIfNeeded(configurationName) + "'";
  }

  public String getContextActionId() {
    return getId();
  }

  public String getHelpId() {
    return null;
  }

  /** A configuration name cut to 40 characters (with an ellipsis) for action texts. */
  public static @NotNull String shortenNameIfNeeded(@NotNull String name) {
    return name.length() <= 40 ? name : name.substring(0, 37) + "...";
  }
}
