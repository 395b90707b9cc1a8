// Stand-in for the platform's XDebugSessionImpl: a debug session driving its debug process (resume, step, stop) and keeping where
// the program is suspended; listeners are told when it pauses, resumes and stops. Its console is the one the process creates.
package com.intellij.xdebugger.impl;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Disposer;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.frame.XExecutionStack;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XDebugSessionImpl implements XDebugSession {
  private static final Logger LOG = Logger.getInstance(XDebugSessionImpl.class);

  private final Project myProject;
  private final String mySessionName;
  private final List<XDebugSessionListener> myListeners = new CopyOnWriteArrayList<>();
  private XDebugProcess myDebugProcess;
  private RunContentDescriptor myRunContentDescriptor;
  private com.intellij.xdebugger.impl.ui.XDebugSessionTab mySessionTab;
  private ExecutionConsole myConsole;
  private volatile XSuspendContext mySuspendContext;
  private volatile XStackFrame myCurrentStackFrame;
  private volatile boolean myStopped;
  private boolean myPauseActionSupported = true;

  public XDebugSessionImpl(@NotNull Project project, @NotNull String sessionName) {
    myProject = project;
    mySessionName = sessionName;
  }

  private final List<com.intellij.openapi.actionSystem.AnAction> myRestartActions = new CopyOnWriteArrayList<>();

  /** Actions that run the session's configuration again in some way (as the rerun of failed tests). */
  public void addRestartActions(com.intellij.openapi.actionSystem.AnAction... restartActions) {
    myRestartActions.addAll(List.of(restartActions));
  }

  public List<com.intellij.openapi.actionSystem.AnAction> getRestartActions() {
    return myRestartActions;
  }

  public void init(@NotNull XDebugProcess process) {
    myDebugProcess = process;
    ProcessHandler processHandler = process.getProcessHandler();
    myConsole = process.createConsole();
    myRunContentDescriptor = new RunContentDescriptor(myConsole, processHandler, myConsole.getComponent(), mySessionName);
    mySessionTab = new com.intellij.xdebugger.impl.ui.XDebugSessionTab(myRunContentDescriptor);
    process.sessionInitialized();
    processHandler.startNotify();
  }

  @NotNull
  public String getSessionName() {
    return mySessionName;
  }

  @Override
  public @NotNull Project getProject() {
    return myProject;
  }

  @Override
  public @NotNull XDebugProcess getDebugProcess() {
    return myDebugProcess;
  }

  @Override
  public boolean isStopped() {
    return myStopped;
  }

  @Override
  public boolean isSuspended() {
    return mySuspendContext != null;
  }

  public boolean isPauseActionSupported() {
    return myPauseActionSupported;
  }

  @Override
  public @Nullable XSourcePosition getCurrentPosition() {
    XStackFrame frame = myCurrentStackFrame;
    return frame != null ? frame.getSourcePosition() : null;
  }

  @Override
  public @Nullable XSourcePosition getTopFramePosition() {
    XSuspendContext context = mySuspendContext;
    XExecutionStack stack = context != null ? context.getActiveExecutionStack() : null;
    XStackFrame frame = stack != null ? stack.getTopFrame() : null;
    return frame != null ? frame.getSourcePosition() : null;
  }

  @Override
  public @Nullable XStackFrame getCurrentStackFrame() {
    return myCurrentStackFrame;
  }

  @Override
  public @Nullable XSuspendContext getSuspendContext() {
    return mySuspendContext;
  }

  /**
   * This only stores the context and top frame and tells listeners; the platform also moves the
   * execution point marker in the editor and brings the session tab forward.
   */
  @Override
  public void positionReached(@NotNull XSuspendContext suspendContext) {
    mySuspendContext = suspendContext;
    XExecutionStack stack = suspendContext.getActiveExecutionStack();
    myCurrentStackFrame = stack != null ? stack.getTopFrame() : null;
    for (XDebugSessionListener listener : myListeners) listener.sessionPaused();
  }

  /**
   * Stops here for the breakpoint (printing its evaluated log expression first); the session stays suspended.
   */
  @Override
  public boolean breakpointReached(@NotNull XBreakpoint<?> breakpoint, @Nullable String evaluatedLogExpression,
                                   @NotNull XSuspendContext suspendContext) {
    // This always suspends and returns true, but the platform returns false without suspending
    // when the breakpoint's suspend policy is none.
    if (evaluatedLogExpression != null && getConsoleView() != null) {
      getConsoleView().print(evaluatedLogExpression + "\n", ConsoleViewContentType.NORMAL_OUTPUT);
    }
    positionReached(suspendContext);
    return true;
  }

  @Override
  public void resume() {
    // Unlike the platform, no checkCanPerformCommands call guards this or stepInto.
    XSuspendContext context = clearSuspendContext();
    if (context == null && myStopped) return;
    myDebugProcess.resume(context);
  }

  @Override
  public void stepInto() {
    myDebugProcess.startStepInto(clearSuspendContext());
  }

  private XSuspendContext clearSuspendContext() {
    XSuspendContext context = mySuspendContext;
    mySuspendContext = null;
    myCurrentStackFrame = null;
    for (XDebugSessionListener listener : myListeners) listener.sessionResumed();
    return context;
  }

  @Override
  public void stop() {
    // Here the process is stopped and listeners are told at once; the platform only detaches or
    // destroys the process, and finishes stopping when the handler reports termination.
    if (myStopped) return;
    myStopped = true;
    mySuspendContext = null;
    myCurrentStackFrame = null;
    myDebugProcess.stop();
    ProcessHandler handler = myDebugProcess.getProcessHandler();
    if (!handler.isProcessTerminated()) {
      if (handler.detachIsDefault()) handler.detachProcess();
      else handler.destroyProcess();
    }
    for (XDebugSessionListener listener : myListeners) listener.sessionStopped();
  }

  @Override
  public void setPauseActionSupported(boolean isSupported) {
    myPauseActionSupported = isSupported;
  }

  @Override
  public void reportMessage(@NotNull String message, @NotNull MessageType type) {
    // Messages go to the console or the log here, but the platform shows them as a notification.
    ConsoleView console = getConsoleView();
    if (console != null) {
      console.print(message + "\n", type == MessageType.ERROR ? ConsoleViewContentType.ERROR_OUTPUT : ConsoleViewContentType.SYSTEM_OUTPUT);
    }
    else {
      LOG.info(message);
    }
  }

  @Override
  public void addSessionListener(@NotNull XDebugSessionListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void addSessionListener(@NotNull XDebugSessionListener listener, @NotNull Disposable parentDisposable) {
    myListeners.add(listener);
    Disposer.register(parentDisposable, () -> myListeners.remove(listener));
  }

  @Override
  public void removeSessionListener(@NotNull XDebugSessionListener listener) {
    myListeners.remove(listener);
  }

  @Override
  public @Nullable ConsoleView getConsoleView() {
    return myConsole instanceof ConsoleView ? (ConsoleView)myConsole : null;
  }

  /** The tab the session is shown in; null before the session was started. */
  @Nullable
  public com.intellij.xdebugger.impl.ui.XDebugSessionTab getSessionTab() {
    return mySessionTab;
  }

  @Override
  public RunContentDescriptor getRunContentDescriptor() {
    return myRunContentDescriptor;
  }

  /**
   * The variables and frames views are built from the session when they are shown; there are none here to rebuild.
   */
  @Override
  public void rebuildViews() {
  }
}
