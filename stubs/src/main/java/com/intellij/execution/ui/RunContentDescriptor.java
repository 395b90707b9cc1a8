// Stand-in for the platform's RunContentDescriptor: what a run shows (its console, process and component) under a name.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

public class RunContentDescriptor implements Disposable {
  private final ExecutionConsole myExecutionConsole;
  private final ProcessHandler myProcessHandler;
  private final JComponent myComponent;
  private final String myDisplayName;
  private com.intellij.ui.content.Content myAttachedContent;

  public RunContentDescriptor(@Nullable ExecutionConsole executionConsole, @Nullable ProcessHandler processHandler, JComponent component,
                              String displayName) {
    myExecutionConsole = executionConsole;
    myProcessHandler = processHandler;
    myComponent = component;
    myDisplayName = displayName;
  }

  @Nullable
  public ExecutionConsole getExecutionConsole() {
    return myExecutionConsole;
  }

  @Nullable
  public ProcessHandler getProcessHandler() {
    return myProcessHandler;
  }

  public JComponent getComponent() {
    return myComponent;
  }

  public String getDisplayName() {
    return myDisplayName;
  }

  /** The tab the descriptor is shown in, once the run content manager showed it. */
  @Nullable
  public com.intellij.ui.content.Content getAttachedContent() {
    return myAttachedContent;
  }

  public void setAttachedContent(@Nullable com.intellij.ui.content.Content content) {
    myAttachedContent = content;
  }

  /**
   * Always false in this stub; the platform's descriptor returns a flag that can be set.
   */
  public boolean isContentReuseProhibited() {
    return false;
  }

  @Override
  public void dispose() {
  }
}
