/*
 * Translates IDE debugger operations into DBGP requests sent over an XdebugConnection, and reacts
 * to the engine's asynchronous replies through response handlers and per-message-class handlers. A
 * session begins in start, which reads the initial stack and either resumes or pauses. Later
 * pauses arrive as StatusResponse messages, and onBreak turns them into a suspend context by
 * fetching the stack and building one XdebugStackFrame per engine frame. Filtered and smart
 * step-into are loops of stack_get and step requests chained through callbacks, each ending in
 * onBreak or a resume. State is shared through the single INSTANCE: the DFA assist is created in
 * start and disposed in stop or detach, and the skip-list action is rebound on each toolbar
 * registration.
 */
package com.jetbrains.php.debug.xdebug.debugger;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Constraints;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbAwareToggleAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsActions;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.frame.XValueMarkerProvider;
import com.intellij.xdebugger.impl.ui.DebuggerUIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpApplicationDebugConfiguration;
import com.jetbrains.php.debug.PhpDebugSessionLogger;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpLineBreakpointType;
import com.jetbrains.php.debug.common.PhpMethodBreakpointProperties;
import com.jetbrains.php.debug.common.PhpStackFrame;
import com.jetbrains.php.debug.common.PhpSuspendContext;
import com.jetbrains.php.debug.common.smartStepInto.PhpSmartStepIntoState;
import com.jetbrains.php.debug.connection.InputHandler;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.debug.connection.PhpDebugPathExtractor;
import com.jetbrains.php.debug.stepFilters.PhpStepFiltersConfiguration;
import com.jetbrains.php.debug.xdebug.actions.XdebugAddMethodToSkipListAction;
import com.jetbrains.php.debug.xdebug.connection.XdebugConnection;
import com.jetbrains.php.debug.xdebug.dbgp.messages.BreakpointRemoveRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.BreakpointRemoveResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.BreakpointSetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.BreakpointSetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpBreakpointPosition;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpExceptionBreak;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpStatus;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DetachRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ErrorResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ExceptionBreakpointSetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.LineBreakpointSetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.MethodBreakpointSetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PhpErrorNotification;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PhpResolvedBreakpointNotification;
import com.jetbrains.php.debug.xdebug.dbgp.messages.RunRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StackGetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StackGetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StatusResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StdoutNotification;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StepIntoRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StepOutRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StepOverRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.XdebugVariableNotification;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpStackFrame;
import com.jetbrains.php.debug.xdebug.debugger.dfa.XdebugDfaAssist;
import com.jetbrains.php.debug.xdebug.handlers.DbgpErrorNotificationHandler;
import com.jetbrains.php.debug.xdebug.handlers.DbgpResponseHandler;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The constructor is private, so INSTANCE is the only object of this class. Its two mutable
 * fields, the skip-list action and the DFA assist, are therefore shared by every caller of the
 * driver.
 */
public final class XdebugDriver extends PhpDebugDriver<XdebugConnection> {
  private static final Logger LOG = Logger.getInstance(XdebugDriver.class);

  public static final XdebugDriver INSTANCE = new XdebugDriver();

  private XdebugDriver() {
  }

  @Override
  @NotNull
  public String getSessionIdName() {
    // This is the label under which the session identifier is presented for Xdebug.
    return "ide key";
  }

  @Override
  public boolean isConditionalBreakpointSupported(final XBreakpoint<? extends XBreakpointProperties> breakpoint) {
    // Only line breakpoints accept a condition. The exception and method registration paths below
    // never pass one to their requests.
    return breakpoint.getType() instanceof PhpLineBreakpointType;
  }

  @Override
  public boolean isExceptionalBreakpointSupported() {
    return true;
  }

  @Override
  public boolean isMethodBreakpointSupported() {
    return true;
  }

  @Override
  public void registerBreakpoint(@NotNull XdebugConnection connection,
                                 @NotNull String remoteFilePath,
                                 int line,
                                 @Nullable String condition,
                                 @NotNull String encoding,
                                 @NotNull PhpDebugProcess.RegisterBreakpointCallback callback) {
    String remoteFileUrl = pathToUrl(remoteFilePath);
    BreakpointSetRequest request;
    // The encoding is used only together with a condition. Without a condition the plain
    // two-argument request is built and the encoding is ignored.
    if (condition != null) {
      request = new LineBreakpointSetRequest(remoteFileUrl, line, condition, encoding);
    } else {
      request = new LineBreakpointSetRequest(remoteFileUrl, line);
    }
    // Line, exception and method breakpoints all end in the shared private registerBreakpoint, so
    // they report success and failure the same way.
    registerBreakpoint(connection, request, callback);
  }

  @Override
  public void registerExceptionBreakpoint(@NotNull XdebugConnection connection,
                                          @NotNull String exception,
                                          @NotNull PhpDebugProcess.RegisterBreakpointCallback callback) {
    ExceptionBreakpointSetRequest request = new ExceptionBreakpointSetRequest(exception);
    registerBreakpoint(connection, request, callback);
  }

  @Override
  public void registerMethodBreakpoint(@NotNull XdebugConnection connection,
                                       @NotNull PhpMethodBreakpointProperties properties,
                                       @NotNull PhpDebugProcess.RegisterBreakpointCallback callback) {
    MethodBreakpointSetRequest request = new MethodBreakpointSetRequest(properties.getFunctionFqn());
    registerBreakpoint(connection, request, callback);
  }

  /**
   * Sends a breakpoint_set-style request and maps the answer onto the callback. A non-empty id
   * means the breakpoint is registered. An empty id is reported as a generic failure and logged
   * with the engine version. An engine error response passes its message through unchanged.
   */
  private static void registerBreakpoint(@NotNull XdebugConnection connection,
                                         @NotNull BreakpointSetRequest request,
                                         @NotNull PhpDebugProcess.RegisterBreakpointCallback callback) {
    connection.send(request, new DbgpResponseHandler<BreakpointSetResponse>() {
      @Override
      public void onSuccessResponse(@NotNull BreakpointSetResponse message) {
        String breakpointId = message.getBreakpointId();
        // The id is what unregisterBreakpoint later sends to remove the breakpoint. A success
        // reply without one is therefore treated as a failure rather than as a registration.
        if (StringUtil.isNotEmpty(breakpointId)) {
          callback.registered(breakpointId);
        } else {
          callback.errorOccurred(PhpBundle.message("debug.php.breakpoint.failed.to.register"));
          Version version = connection.getEngineVersion();
          // The request's own text is appended to the log entry, and "not detected" stands in when
          // the connection has no engine version yet.
          LOG.error("Invalid 'breakpoint_set' response, breakpoint id is empty. Engine: " +
                    (version == null ? "not detected" : version) + "\n -> " + request);
        }
      }

      @Override
      public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
        callback.errorOccurred(errorResponse.getErrorMessage());
      }
    });
  }

  @Override
  public void unregisterBreakpoint(@NotNull XdebugConnection connection,
                                   @NotNull String breakpointId,
                                   @NotNull PhpDebugProcess.UnregisterBreakpointCallback callback) {
    // The removal is keyed by the id that the engine returned when the breakpoint was registered.
    // The callback only learns success or the engine's error message.
    connection.send(new BreakpointRemoveRequest(breakpointId), new DbgpResponseHandler<BreakpointRemoveResponse>() {
      @Override
      public void onSuccessResponse(@NotNull BreakpointRemoveResponse message) {
        callback.unregistered();
      }

      @Override
      public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
        callback.errorOccurred(errorResponse.getErrorMessage());
      }
    });
  }

  /**
   * This is the toolbar action that adds a method to the skip list. It is looked up from
   * ActionManager and bound to whichever process last called registerAdditionalActions.
   */
  XdebugAddMethodToSkipListAction actionAddToSkipList;

  @Override
  public void registerAdditionalActions(@NotNull DefaultActionGroup leftToolbar,
                                        @NotNull DefaultActionGroup topToolbar,
                                        @NotNull DefaultActionGroup settings, @NotNull
                                        PhpDebugProcess<XdebugConnection> process) {
    topToolbar.add(ActionManager.getInstance().getAction("XdebugShowUserDefinedConstants"));
    topToolbar.add(ActionManager.getInstance().getAction("PhpDebugHideEmptySuperGlobals"));
    // The cast assumes the action registered under this id is an XdebugAddMethodToSkipListAction.
    // Any other type would throw ClassCastException here.
    actionAddToSkipList = (XdebugAddMethodToSkipListAction)ActionManager.getInstance().getAction("XdebugAddMethodToSkipListAction");
    actionAddToSkipList.setProcess(process);
    topToolbar.add(actionAddToSkipList);
    // Constraints.FIRST places the return-value toggle at the head of the settings group.
    settings.add(new PhpIncludeReturnValueBreakpointStep(), Constraints.FIRST);
  }

  @Override
  public XValueMarkerProvider<XdebugValue, String> createValueMarkerProvider() {
    // Values are marked by their engine address. canMark admits only values that have an address,
    // so getMarker never hands out a null marker for a marked value.
    return new XValueMarkerProvider<XdebugValue, String>(XdebugValue.class) {

      @Override
      public boolean canMark(@NotNull XdebugValue value) {
        return value.getAddress() != null;
      }

      @Override
      public String getMarker(@NotNull XdebugValue value) {
        return value.getAddress();
      }
    };
  }

  @Override
  public void registerHandlers(@NotNull PhpDebugProcess<XdebugConnection> debugProcess) {
    XdebugConnection connection = debugProcess.getConnection();
    // Without a live connection no handlers are installed, and incoming messages get no reaction
    // from this driver.
    if (connection == null) return;
    connection.registerClassHandler(StatusResponse.class, new InputHandler<StatusResponse>() {
      @Override
      public void onResponse(@NotNull StatusResponse message) {
        final DbgpStatus status = message.getStatus();
        // The connection is told about the new status before any branch below acts on it. It
        // therefore sees every status change, including those that end in resume.
        connection.onDebugSessionStatusChanged(status);
        if (status == DbgpStatus.BREAK) {
          String url = message.getUrl();
          // A break with no file URL cannot be mapped to a source position. The error is reported
          // and the session resumed, so the debugger does not stay paused with nothing to show.
          if (StringUtil.isEmpty(url)) {
            debugProcess.getSession().reportMessage(PhpBundle.message("debug.log.invalid.xdebug.message"), MessageType.ERROR);
            debugProcess.getSession().resume();
            return;
          }
          onBreak(debugProcess, url, message.getException(), message.getLineNumber());
        }
        else if (status == DbgpStatus.STOPPING || status == DbgpStatus.STOPPED) {
          XdebugConnection debugConnection = debugProcess.getConnection();
          if (debugConnection != null && !debugConnection.isToDetach()) {
            // A connection with no detected engine version skips the detach and is only resumed.
            if (debugConnection.getEngineVersion() != null && debugConnection.getEngineVersion().isOrGreaterThan(3)) {
              detach(debugConnection);
            }
          }
          debugProcess.getSession().resume();
        }
        else {
          // Every status other than break, stopping and stopped simply resumes the session.
          debugProcess.getSession().resume();
        }
      }
    });

    connection.registerClassHandler(StdoutNotification.class, new InputHandler<StdoutNotification>() {
      @Override
      public void onResponse(@NotNull StdoutNotification message) {
        // Stdout copies are dropped unless external stdout is enabled. When shown, they are
        // decoded with the project's debug output encoding.
        if (!debugProcess.isExternalStdoutEnabled()) return;
        final XDebugSession session = debugProcess.getSession();
        debugProcess.printExternalStdout(message.getData(PhpDebugUtil.getDebugOutputEncoding(session.getProject())));
      }
    });

    connection.registerClassHandler(PhpResolvedBreakpointNotification.class, new InputHandler<PhpResolvedBreakpointNotification>() {
      @Override
      public void onResponse(@NotNull PhpResolvedBreakpointNotification message) {
        // The notification is logged first, even when it is not a line position or needs no
        // update.
        logResolvedBreakpoint(message);

        DbgpBreakpointPosition resolved = message.getPosition();
        // Only line positions are acted on. Resolved exception or method positions are logged and
        // then ignored.
        if (resolved instanceof DbgpBreakpointPosition.DbgpLineBreakpointPosition linePosition) {

          String breakpointId = message.getBreakpointId();
          if (isResolvedToAnotherLine(breakpointId, linePosition)) {
            debugProcess.getLineBreakpointHandler().registerResolvedBreakpoint(breakpointId, linePosition);
          }
        }
      }

      private static void logResolvedBreakpoint(@NotNull PhpResolvedBreakpointNotification message) {
        // The message is assembled only when trace logging is on, so that normal runs skip the
        // string building.
        if (LOG.isTraceEnabled()) {
          final StringBuilder out = new StringBuilder();
          out.append("breakpoint with id=").append(message.getBreakpointId());

          final boolean isResolved = message.isResolved();
          out.append(" was ").append(isResolved ? "resolved" : "not resolved");
          out.append(" (state=").append(message.getState());
          out.append(", type=").append(message.getType());
          if (StringUtil.isNotEmpty(message.getPresentation())) {
            out.append(", ").append(message.getPresentation());
          }
          out.append(")\n");

          LOG.trace(out.toString());
        }
      }

      private boolean isResolvedToAnotherLine(@NotNull String breakpointId,
                                                     DbgpBreakpointPosition.DbgpLineBreakpointPosition resolvedPosition) {
        // An id the line handler does not know counts as moved. The notification is then passed on
        // to registerResolvedBreakpoint instead of being dropped.
        XLineBreakpoint breakpoint = debugProcess.getLineBreakpointHandler().findBreakpointById(breakpointId);
        if (breakpoint == null) {
          return true;
        }

        XSourcePosition position = breakpoint.getSourcePosition();
        // A known breakpoint without a source position counts as not moved and is ignored.
        // Otherwise the stored line is compared with the line the engine reported.
        return position != null && position.getLine() != resolvedPosition.getLine();
      }
    });

    connection.registerClassHandler(XdebugVariableNotification.class, new InputHandler<XdebugVariableNotification>() {
      @Override
      public void onResponse(@NotNull XdebugVariableNotification message) {
        // Variable notifications are rendered with the project's debug output encoding and printed
        // as script output, not as external stdout.
        final String encoding = PhpDebugUtil.getDebugOutputEncoding(debugProcess.getSession().getProject());
        debugProcess.printScriptOutput(message.getPresentableMessage(encoding));
      }
    });
  }

  @Override
  public void registerErrorOutputHandler(@NotNull PhpDebugProcess<XdebugConnection> debugProcess,
                                         @NotNull PhpDebugProcess.ErrorOutputHandler handler) {
    XdebugConnection connection = debugProcess.getConnection();
    // The caller must already have a connection. With assertions off, a missing connection fails
    // with NullPointerException on the next line instead.
    assert connection != null;
    // PHP error notifications are routed to the given output handler through
    // DbgpErrorNotificationHandler for this process.
    connection.registerClassHandler(PhpErrorNotification.class, new DbgpErrorNotificationHandler(debugProcess, handler));
  }

  @Override
  public void startStepOver(@NotNull XdebugConnection connection) {
    // No per-request handler is passed, so this method does not react to the step's result itself.
    // The same is true of step into, step out and resume below.
    connection.send(new StepOverRequest(), null);
  }

  @Override
  public void startStepInto(@NotNull XdebugConnection connection) {
    connection.send(new StepIntoRequest(), null);
  }

  /**
   * Begins one round of filtered step-into. A stack_get is sent first, and only after it succeeds
   * is step_into sent. handleFilteredStepInto then inspects where execution landed and may start
   * another round.
   */
  @Override
  public void startFilteredStepInto(@NotNull PhpDebugProcess<XdebugConnection> debugProcess,
                                    @NotNull XdebugConnection connection,
                                    @NotNull PhpStepFiltersConfiguration.State state) {
    // The stack_get reply itself is not inspected. It only gates the step_into that follows.
    connection.send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {
      @Override
      public void onSuccessResponse(@NotNull StackGetResponse message) {
        connection.send(new StepIntoRequest(), new DbgpResponseHandler<StatusResponse>() {
          @Override
          public void onSuccessResponse(@NotNull StatusResponse message) {
            // handleFilteredStepInto only queues its own stack_get at this point. The connection
            // is then told the new status from the step_into reply.
            handleFilteredStepInto(debugProcess, connection, state);
            connection.onDebugSessionStatusChanged(message.getStatus());
          }
        });
      }
    });
  }

  /**
   * Records how deep the stack is before stepping, for example 3 frames. handleSmartStepInto later
   * compares the new depth against this to decide whether to keep going.
   */
  @Override
  public void startSmartStepInto(@NotNull PhpDebugProcess<XdebugConnection> debugProcess) {
    XdebugConnection connection = debugProcess.getConnection();
    if (connection != null) {
      connection.send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {
        @Override
        public void onSuccessResponse(@NotNull StackGetResponse message) {
          List<DbgpStackFrame> frames = message.getStackFrames();
          int depth = frames.size();
          PhpSmartStepIntoState state = debugProcess.getSmartStepIntoState();
          // The process must have created its smart-step state before this call. The state is
          // later read through getInitialDepth and isTargetFunctionReached.
          assert state != null;
          state.setInitialDepth(depth);
          connection.send(new StepIntoRequest(), new DbgpResponseHandler<StatusResponse>() {
            @Override
            public void onSuccessResponse(@NotNull StatusResponse message) {
              handleSmartStepInto(debugProcess, connection);
              connection.onDebugSessionStatusChanged(message.getStatus());
            }
          });
        }
      });
    }
  }

  /**
   * Continues a smart step with step_over rather than step_into. handleSmartStepInto calls it
   * while execution sits deeper than the starting depth without having reached the target
   * function.
   */
  public void smartStepInto(@NotNull PhpDebugProcess<XdebugConnection> debugProcess,
                            @NotNull XdebugConnection connection) {
    connection.send(new StepOverRequest(), new DbgpResponseHandler<StatusResponse>() {
      @Override
      public void onSuccessResponse(@NotNull StatusResponse message) {
        handleSmartStepInto(debugProcess, connection);
        connection.onDebugSessionStatusChanged(message.getStatus());
      }
    });
  }

  /**
   * Checks the top frame after a filtered step. If that frame is skipped under the filter state,
   * the step is logged and a new round starts through startFilteredStepInto. This repeats until a
   * frame is not skipped, and then the session pauses there.
   */
  private void handleFilteredStepInto(@NotNull PhpDebugProcess<XdebugConnection> debugProcess,
                                             @NotNull XdebugConnection connection,
                                             PhpStepFiltersConfiguration.State state) {
    connection.send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {
      @Override
      public void onSuccessResponse(@NotNull StackGetResponse message) {
        List<DbgpStackFrame> frames = message.getStackFrames();
        // A step that lands with an empty stack breaks this assumption. frames.get(0) would then
        // throw when assertions are off.
        assert (!frames.isEmpty());
        DbgpStackFrame firstFrame = frames.get(0);
        // A null top frame stops the loop instead of being checked against the filters.
        if (firstFrame != null && isSkipped(firstFrame, state, debugProcess)) {
          debugProcess.log(PhpBundle.message("PhpStepFilters.log.frame", firstFrame.functionName, firstFrame.getRemoteFileUrl()));
          startFilteredStepInto(debugProcess, connection, state);
        }
        else {
          stopFilteredStepInto();
        }
      }

      // Ends filtered stepping through the same stopSmartStepInto(true) call that the smart path
      // uses. It then fetches the stack again to pause at the current top frame, or resumes the
      // session if the engine answers with an error.
      private void stopFilteredStepInto() {
        debugProcess.stopSmartStepInto(true);
        connection.send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {
          @Override
          public void onSuccessResponse(@NotNull StackGetResponse message) {
            assert (!message.getStackFrames().isEmpty());
            DbgpStackFrame dbgpStackFrame = message.getStackFrames().get(0);
            String remoteFileUrl = dbgpStackFrame.getRemoteFileUrl();
            int line = dbgpStackFrame.getLine();
            onBreak(debugProcess, remoteFileUrl, null, line);
          }

          @Override
          public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
            debugProcess.getSession().resume();
          }
        });
      }
    });
  }

  /**
   * Checks whether the smart step reached its target, using the top frame's function name. If it
   * has not, and the stack is still deeper than when stepping began, a step_over is issued and the
   * check repeats. Otherwise the session stops here, with the outcome passed to stopSmartStepInto.
   */
  private void handleSmartStepInto(@NotNull PhpDebugProcess<XdebugConnection> debugProcess,
                                          @NotNull XdebugConnection connection) {
    connection.send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {
      @Override
      public void onSuccessResponse(@NotNull StackGetResponse message) {
        List<DbgpStackFrame> frames = message.getStackFrames();
        assert (!frames.isEmpty());
        DbgpStackFrame firstFrame = frames.get(0);
        String name = firstFrame.functionName;
        PhpSmartStepIntoState state = debugProcess.getSmartStepIntoState();
        // A two-part split is read as class and method. Any other result gives a null class and
        // uses the last part as the function name.
        List<String> functions = splitMethodName(name);
        String className = functions.size() == 2 ? functions.get(0) : null;
        assert state != null;
        boolean isAchieved = state.isTargetFunctionReached(className, functions.get(functions.size() - 1));
        // Worked case with an initial depth of 3. After a step, 4 frames with no target match step
        // over again, while 3 frames, or a match at any depth, stop the loop.
        if (!isAchieved && frames.size() > state.getInitialDepth()) {
          smartStepInto(debugProcess, connection);
        }
        else {
          stopSmartStepInto(isAchieved);
        }
      }

      // Reports whether the target was reached and then pauses at the current top frame through
      // onBreak. An error on the final stack_get resumes the session instead.
      private void stopSmartStepInto(boolean functionAchieved) {
        debugProcess.stopSmartStepInto(functionAchieved);
        connection.send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {
          @Override
          public void onSuccessResponse(@NotNull StackGetResponse message) {
            assert (!message.getStackFrames().isEmpty());
            DbgpStackFrame dbgpStackFrame = message.getStackFrames().get(0);
            String remoteFileUrl = dbgpStackFrame.getRemoteFileUrl();
            int line = dbgpStackFrame.getLine();
            onBreak(debugProcess, remoteFileUrl, null, line);
          }

          @Override
          public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
            debugProcess.getSession().resume();
          }
        });
      }
    });
  }

  @Override
  public void startStepOut(@NotNull XdebugConnection connection) {
    connection.send(new StepOutRequest(), null);
  }

  @Override
  public void resume(@NotNull XdebugConnection connection) {
    connection.send(new RunRequest(), null);
  }

  @Override
  public void stop(@NotNull XdebugConnection connection) {
    // The DFA assist is disposed and cleared before the stop request, so a later onBreak cannot
    // use it.
    if(myDfaAssist != null) {
      Disposer.dispose(myDfaAssist);
      myDfaAssist = null;
    }
    final DbgpRequest<?> request = connection.createStopRequest();
    // If the engine does not answer the stop request within the timeout, the callback closes the
    // connection through connection::stop.
    request.setTimeout(1000, connection::stop);
    connection.send(request, null);
  }

  /**
   * Called from the status handler when an engine of version 3 or above is stopping. It disposes
   * the DFA assist the same way stop does and then sends detach without waiting for a reply.
   */
  public void detach(@NotNull XdebugConnection connection) {
    if(myDfaAssist != null) {
      Disposer.dispose(myDfaAssist);
      myDfaAssist = null;
    }
    connection.send(new DetachRequest(), null);
  }

  /**
   * This field is set in start only when either DFA setting is enabled. It is disposed and nulled
   * in stop and detach, and onBreak uses it only while it is non-null and not yet disposed.
   */
  @Nullable
  private XdebugDfaAssist myDfaAssist;

  @Override
  public void start(@NotNull PhpDebugProcess<XdebugConnection> debugProcess) {
    XdebugConnection connection = debugProcess.getConnection();
    if (connection == null) return;

    // DFA assist settings are application-wide, so the check is the same for every project.
    final PhpApplicationDebugConfiguration.State settings = PhpApplicationDebugConfiguration.getInstance().getState();
    if(settings.isEnableDfaAssist() || settings.isEnableDfaAssistGrayMode()) {
      myDfaAssist = XdebugDfaAssist.createDfaAssist(debugProcess);
    }

    // The initial stack tells where the engine paused on connect. The checks below decide whether
    // to show that spot or resume immediately.
    connection.send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {
      @Override
      public void onSuccessResponse(@NotNull StackGetResponse message) {
        assert (!message.getStackFrames().isEmpty());
        DbgpStackFrame dbgpStackFrame = message.getStackFrames().get(0);
        String remoteFileUrl = dbgpStackFrame.getRemoteFileUrl();
        int line = dbgpStackFrame.getLine();
        Project project = debugProcess.getSession().getProject();
        PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(project).getState();
        // With break-at-first-line enabled, all checks are skipped and the session always pauses
        // at the top frame.
        boolean breakAtFirstLine = state.isBreakAtFirstLine();
        if (!breakAtFirstLine) {
          // Without a path mapper no local file can be checked, and the session pauses at the top
          // frame.
          PhpPathMapper pathMapper = debugProcess.getPathMapper();
          if (pathMapper != null) {
            VirtualFile localFile = pathMapper.getLocalFile(remoteFileUrl);
            if (localFile != null) {
              boolean allowForceBreak = debugProcess.getStrategy().isAllowToForceBreak();
              boolean breakOutsideTheProject = forceBreakOutsideTheProject(project, state, localFile);
              // A force break is wanted only when the strategy allows it and the file is not a PHP
              // scratch under an enabled outside-project setting. If either condition fails, the
              // usual resume rule applies.
              boolean shouldResume = !allowForceBreak || !breakOutsideTheProject;
              if (!shouldResume) {
                // Even when a force break is possible, a file inside the project's all-scope still
                // resumes. For example, with both flags true and the file outside that scope,
                // shouldResume stays false and the session pauses with no breakpoint at all.
                shouldResume = ReadAction.compute(() -> GlobalSearchScope.allScope(project).contains(localFile));
              }
              if (shouldResume) {
                // Without an enabled breakpoint on the first line the session just continues
                XLineBreakpoint<XBreakpointProperties> breakpoint = PhpLineBreakpointType.findBreakpointAtLine(project, localFile, line);
                // A missing or disabled breakpoint on the first line means the session continues
                // instead of pausing.
                if (breakpoint == null || !breakpoint.isEnabled()) {
                  debugProcess.getSession().resume();
                  return;
                }
              }
            }
            else if (!debugProcess.getStrategy().isAllowToForceBreak() ||
                     !PhpProjectDebugConfiguration.getInstance(debugProcess.getSession().getProject())
                       .getState()
                       .isXdebugForceBreakWhenNoPathMapping()) {
              debugProcess.getSession().resume();
              return;
            }
          }
        }
        // Every path that did not resume ends here, pausing at the engine's top frame.
        onBreak(debugProcess, remoteFileUrl, null, line);
      }

      // True only when the project asks to force-break for files outside the project and the file
      // is not a PHP scratch, so scratches never trigger this force break.
      public boolean forceBreakOutsideTheProject(@NotNull Project project,
                                                 @NotNull PhpProjectDebugConfiguration.State state,
                                                 @NotNull VirtualFile localFile) {
        return state.isXdebugForceBreakWhenOutsideProject() &&
               !PhpRunUtil.isPhpScratch(project, localFile);
      }

      // If the initial stack cannot be read, the session resumes rather than pausing with no
      // frames.
      @Override
      public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
        debugProcess.getSession().resume();
      }
    });
  }

  /**
   * Turns a pause into a suspend context. The pause is logged with its path mapping, the full
   * stack is fetched, one XdebugStackFrame is built per engine frame, and the result goes to
   * debugProcess.onReady. The exception name is passed along only for exception breaks.
   */
  public void onBreak(@NotNull PhpDebugProcess<XdebugConnection> debugProcess, @NotNull String remoteFileUrl, @Nullable DbgpExceptionBreak exception, int lineNumber) {
    String remoteFilePath = urlToPath(remoteFileUrl);
    debugProcess.log(PhpBundle.message("debug.log.stop", remoteFileUrl, lineNumber));

    PhpPathMapper pathMapper = debugProcess.getPathMapper();
    if (pathMapper != null) {
      debugProcess.log(PhpBundle.message("debug.log.path.mapping.remote.local", remoteFileUrl, pathMapper.getLocalPath(remoteFileUrl)));
    }
    debugProcess.log(PhpBundle.message("debug.log.path.mapping.remote.extracted", remoteFileUrl, remoteFilePath));
    XdebugConnection connection = debugProcess.getConnection();
    // If the connection is already gone, the pause is only logged and no suspend context is
    // produced.
    if (connection == null) {
      debugProcess.log(PhpBundle.message("debug.log.connection.was.terminated", remoteFilePath, lineNumber));
      return;
    }
    connection.send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {
      @Override
      public void onSuccessResponse(@NotNull StackGetResponse message) {
        // Each frame receives this reloader, which re-runs onBreak with the same arguments to
        // rebuild the whole context from a fresh stack_get.
        Runnable reloader = () -> onBreak(debugProcess, remoteFileUrl, exception, lineNumber);

        List<DbgpStackFrame> dbgpStackFrames = message.getStackFrames();
        List<PhpStackFrame> stackFrames = new ArrayList<>(dbgpStackFrames.size());

        boolean virtualFileFrameExists = false;

        for (final DbgpStackFrame dbgpStackFrame : dbgpStackFrames) {
          // This loop variable shadows the method parameter of the same name. The reloader above
          // has already captured the parameter's value.
          String remoteFileUrl = dbgpStackFrame.remoteFileUrl;
          if (!virtualFileFrameExists && remoteFileUrl.startsWith("dbgp://")) {
            virtualFileFrameExists = true;
          }

          String remoteFilePath = urlToPath(remoteFileUrl);
          final String functionName = dbgpStackFrame.functionName;
          final int line = dbgpStackFrame.line;
          final int depth = dbgpStackFrame.level;
          ApplicationManager.getApplication().runReadAction(() -> {
            // The frame's index in the list becomes its position, 0 for the top frame. The
            // engine's own level is passed separately as depth.
            final int deep = stackFrames.size();
            stackFrames.add(new XdebugStackFrame(debugProcess, reloader, remoteFilePath, line, functionName, deep, depth, exception));
          });
        }
        if (virtualFileFrameExists) {
          PhpDebugSessionLogger.VIRTUAL_FILE_FRAME_EXISTS.log(debugProcess.getSession().getProject());
        }

        if(exception != null) {
          debugProcess.log(PhpBundle.message("debug.log.exception.break", exception.getExceptionName(), exception.getMessage()));
        }
        // The assist analyses only the top frame. getFirstItem yields null when the engine
        // reported no frames.
        if(myDfaAssist != null && !myDfaAssist.isDisposed()) {
          myDfaAssist.processDfa(debugProcess, ContainerUtil.getFirstItem(stackFrames));
        }

        debugProcess.onReady(new PhpSuspendContext(stackFrames), exception == null ? null : exception.getExceptionName());
      }
    });
  }

  @NotNull
  @Override
  public PhpDebugPathExtractor createPathFromUrlExtractor() {
    return new XdebugPathExtractor();
  }

  private static class XdebugPathExtractor implements PhpDebugPathExtractor {
    @Override
    public @NotNull String extractPath(@NotNull String remoteFilePath) {
      return urlToPath(remoteFilePath);
    }
  }

  @NotNull
  public static String urlToPath(@NotNull String url) {
    if (url.startsWith("dbgp://")) {
      return PhpPathMapper.urlToPath(url.substring("dbgp://".length()));
    }
    return PhpPathMapper.urlToPath(url);
  }

  @NotNull
  public static String pathToUrl(@NotNull String path) {
    String protocolPrefix = path.contains(".phar") ? "phar://" : "file://";
    String normalizedUrl = protocolPrefix + path;
    normalizedUrl = normalizedUrl.replace(File.separator, "/");
    // Percent signs are escaped before spaces. Doing spaces first would turn the "%20" just added
    // into "%2520".
    normalizedUrl = StringUtil.replace(normalizedUrl, "%", "%25");
    normalizedUrl = StringUtil.replace(normalizedUrl, " ", "%20");

    return normalizedUrl;
  }

  /**
   * Toggle in the debugger settings for the application-wide option to include return-value
   * breakpoint steps. The text is left empty in the constructor and supplied on each update
   * depending on engine support.
   */
  private static class PhpIncludeReturnValueBreakpointStep extends DumbAwareToggleAction {
    private final @NlsActions.ActionText String myText =
      PhpBundle.message("php.debug.action.watches.method.return.value.enable");

    private final @NlsActions.ActionText String myTextUnavailable =
      PhpBundle.message("php.debug.action.watches.method.return.value.unavailable.reason");

    private PhpIncludeReturnValueBreakpointStep() {
      super("", PhpBundle.message("php.debug.action.include.return.value.breakpoint.step.description"), null);
    }

    @Override
    public void update(final @NotNull AnActionEvent e) {
      super.update(e);
      Presentation presentation = e.getPresentation();
      PhpDebugConnection<?, ?> connection = getCurrentDebugProcessConnection(e);
      // The toggle is greyed out, with the "unavailable" text, only when a PHP connection exists
      // and reports no support. With no session or connection it stays enabled with the normal
      // text.
      if (connection != null && !connection.isIncludeReturnValueBreakpointSupported()) {
        presentation.setEnabled(false);
        presentation.setText(myTextUnavailable);
      }
      else {
        presentation.setEnabled(true);
        presentation.setText(myText);
      }
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
      // Presentation updates are requested on the EDT, where DebuggerUIUtil.getSession is read
      // from the event.
      return ActionUpdateThread.EDT;
    }

    @Nullable
    private static PhpDebugConnection<?, ?> getCurrentDebugProcessConnection(AnActionEvent e) {
      final XDebugSession session = DebuggerUIUtil.getSession(e);
      if (session != null) {
        XDebugProcess process = session.getDebugProcess();
        if (process instanceof PhpDebugProcess) {
          // Any PhpDebugProcess is accepted here, not only Xdebug ones, and its connection is used
          // for the support check.
          return ((PhpDebugProcess)process).getConnection();
        }
      }
      return null;
    }

    @Override
    public boolean isSelected(@NotNull AnActionEvent e) {
      // The selected state comes from the application-wide setting, so toggling it affects every
      // project and session.
      return PhpApplicationDebugConfiguration.getInstance().getState().isXdebugReturnFunctionValueDebugging();
    }

    @Override
    public void setSelected(@NotNull AnActionEvent e, boolean state) {
      PhpApplicationDebugConfiguration.getInstance().getState().setXdebugReturnFunctionValueDebugging(state);
    }
  }
}
