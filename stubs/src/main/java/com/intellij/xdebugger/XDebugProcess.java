// Stand-in for the platform's XDebugProcess: the debugger back end of one session (breakpoint handlers, stepping, console).
package com.intellij.xdebugger;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;
import com.intellij.xdebugger.frame.XValueMarkerProvider;
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XDebugProcess {
  private final XDebugSession mySession;
  private ProcessHandler myProcessHandler;

  protected XDebugProcess(@NotNull XDebugSession session) {
    mySession = session;
  }

  public final XDebugSession getSession() {
    return mySession;
  }

  @NotNull
  public abstract XDebuggerEditorsProvider getEditorsProvider();

  public XBreakpointHandler<?> @NotNull [] getBreakpointHandlers() {
    return new XBreakpointHandler[0];
  }

  public void sessionInitialized() {
  }

  public void startPausing() {
  }

  public void startStepOver(@Nullable XSuspendContext context) {
  }

  public void startStepInto(@Nullable XSuspendContext context) {
  }

  public void startStepOut(@Nullable XSuspendContext context) {
  }

  public void stop() {
  }

  public void resume(@Nullable XSuspendContext context) {
  }

  public void runToPosition(@NotNull XSourcePosition position, @Nullable XSuspendContext context) {
  }

  @Nullable
  public XSmartStepIntoHandler<?> getSmartStepIntoHandler() {
    return null;
  }

  @Nullable
  public XValueMarkerProvider<?, ?> createValueMarkerProvider() {
    return null;
  }

  @Nullable
  protected ProcessHandler doGetProcessHandler() {
    return null;
  }

  /**
   * The handler of the process being debugged; a process that runs none gets a default one.
   */
  @NotNull
  public synchronized ProcessHandler getProcessHandler() {
    if (myProcessHandler == null) {
      ProcessHandler handler = doGetProcessHandler();
      myProcessHandler = handler != null ? handler : new DefaultDebugProcessHandler();
    }
    return myProcessHandler;
  }

  /**
   * The evaluator of the current stack frame.
   */
  @Nullable
  public XDebuggerEvaluator getEvaluator() {
    XStackFrame frame = getSession().getCurrentStackFrame();
    return frame == null ? null : frame.getEvaluator();
  }

  @NotNull
  public ExecutionConsole createConsole() {
    // Builds a viewer-mode ConsoleViewImpl directly, where the platform takes the console from
    // TextConsoleBuilderFactory, so a replaced builder factory has no effect here.
    return new ConsoleViewImpl(getSession().getProject(), true);
  }

  public boolean checkCanPerformCommands() {
    return true;
  }

  public boolean checkCanInitBreakpoints() {
    return true;
  }
}
