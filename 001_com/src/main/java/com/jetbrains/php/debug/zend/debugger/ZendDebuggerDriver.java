/*
 * Maps the common PHP debug driver contract onto Zend Debugger protocol messages sent over a
 * ZendDebuggerConnection. Breakpoint, step, resume, start and stop actions each become a request,
 * and a response handler reports the outcome through the caller's callback where one is needed.
 * The driver holds no session state of its own; everything lives in the PhpDebugProcess and its
 * connection. Stops are turned into stack frames by onReady, which asks for the call stack and
 * builds the suspend context. Smart step into is a loop: record the starting stack depth, step in,
 * then at each stop step in, step out or finish, depending on depth, line and target function.
 * Method, exception and conditional breakpoints are reported as unsupported.
 */
package com.jetbrains.php.debug.zend.debugger;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.frame.XValueMarkerProvider;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpMethodBreakpointProperties;
import com.jetbrains.php.debug.common.PhpStackFrame;
import com.jetbrains.php.debug.common.PhpSuspendContext;
import com.jetbrains.php.debug.common.smartStepInto.PhpSmartStepIntoState;
import com.jetbrains.php.debug.connection.ConnectionStatus;
import com.jetbrains.php.debug.connection.InputHandler;
import com.jetbrains.php.debug.connection.PhpDebugPathExtractor;
import com.jetbrains.php.debug.stepFilters.PhpStepFiltersConfiguration;
import com.jetbrains.php.debug.zend.ZendDebugUtil;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerConnection;
import com.jetbrains.php.debug.zend.handlers.GetFileContentFastNotificationHandler;
import com.jetbrains.php.debug.zend.handlers.GetFileContentNotificationHandler;
import com.jetbrains.php.debug.zend.handlers.ReadyNotificationHandler;
import com.jetbrains.php.debug.zend.handlers.ScriptEndNotificationHandler;
import com.jetbrains.php.debug.zend.handlers.ZendDebuggerResponseHandler;
import com.jetbrains.php.debug.zend.messages.AddBreakpointResponse;
import com.jetbrains.php.debug.zend.messages.AddLineBreakpointRequest;
import com.jetbrains.php.debug.zend.messages.ContinueProcessFileNotification;
import com.jetbrains.php.debug.zend.messages.DeleteBreakpointRequest;
import com.jetbrains.php.debug.zend.messages.DeleteBreakpointResponse;
import com.jetbrains.php.debug.zend.messages.GetCallStackRequest;
import com.jetbrains.php.debug.zend.messages.GetCallStackResponse;
import com.jetbrains.php.debug.zend.messages.GetFileContentFastNotification;
import com.jetbrains.php.debug.zend.messages.GetFileContentNotification;
import com.jetbrains.php.debug.zend.messages.GoRequest;
import com.jetbrains.php.debug.zend.messages.OutputNotification;
import com.jetbrains.php.debug.zend.messages.PhpErrorNotification;
import com.jetbrains.php.debug.zend.messages.ReadyNotification;
import com.jetbrains.php.debug.zend.messages.ScriptEndNotification;
import com.jetbrains.php.debug.zend.messages.SessionCloseNotification;
import com.jetbrains.php.debug.zend.messages.StartProcessFileNotification;
import com.jetbrains.php.debug.zend.messages.StartRequest;
import com.jetbrains.php.debug.zend.messages.StepIntoRequest;
import com.jetbrains.php.debug.zend.messages.StepOutRequest;
import com.jetbrains.php.debug.zend.messages.StepOverRequest;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ZendDebuggerDriver extends PhpDebugDriver<ZendDebuggerConnection> {
  /**
   * The single shared driver; the private constructor below keeps this the only instance, which
   * works because the driver holds no per-session fields.
   */
  public static final ZendDebuggerDriver INSTANCE = new ZendDebuggerDriver();

  private ZendDebuggerDriver() {}

  @Override
  public boolean isMethodBreakpointSupported() {
    return false;
  }

  @Override
  public boolean isExceptionalBreakpointSupported() {
    return false;
  }

  @Override
  public void registerBreakpoint(@NotNull final ZendDebuggerConnection connection,
                                 @NotNull final String remoteFilePath,
                                 int line,
                                 @Nullable final String condition,
                                 @NotNull final String encoding,
                                 @NotNull final PhpDebugProcess.RegisterBreakpointCallback callback) {
    final int lineOneBased = line + 1;
    connection.send(new AddLineBreakpointRequest(remoteFilePath, lineOneBased), new ZendDebuggerResponseHandler<AddBreakpointResponse>() {
      @Override
      public void onSuccessResponse(@NotNull AddBreakpointResponse message) {
        // The numeric id from the response is handed back as a decimal string;
        // unregisterBreakpoint parses it back into an int, so the two must stay in step.
        callback.registered(String.valueOf(message.getBreakpointId()));
      }

      @Override
      public void onErrorResponse(@NotNull AddBreakpointResponse message) {
        callback.errorOccurred("Cannot add breakpoint");
      }
    }
    );
  }

  @Override
  public void registerMethodBreakpoint(@NotNull ZendDebuggerConnection connection, @NotNull PhpMethodBreakpointProperties properties, @NotNull PhpDebugProcess.RegisterBreakpointCallback callback) {
    // Fails at once with a localized message, matching isMethodBreakpointSupported returning
    // false; nothing is sent to the debugger.
    callback.errorOccurred(PhpBundle.message("debug.php.method.breakpoint.zend.not.supported"));
  }

  @Override
  public void registerExceptionBreakpoint(@NotNull ZendDebuggerConnection connection,
                                          @NotNull String exception,
                                          @NotNull PhpDebugProcess.RegisterBreakpointCallback callback) {
    // Same as method breakpoints: rejected locally without contacting the debugger.
    callback.errorOccurred(PhpBundle.message("debug.php.exception.breakpoint.zend.not.supported"));
  }

  @Override
  public void unregisterBreakpoint(@NotNull final ZendDebuggerConnection connection,
                                   @NotNull final String breakpointId,
                                   @NotNull final PhpDebugProcess.UnregisterBreakpointCallback callback) {
    // Expects the decimal id produced by registerBreakpoint; a non-numeric string makes parseInt
    // throw NumberFormatException before anything is sent.
    final int id = Integer.parseInt(breakpointId);
    connection.send(new DeleteBreakpointRequest(id), new ZendDebuggerResponseHandler<DeleteBreakpointResponse>() {
      @Override
      public void onSuccessResponse(@NotNull DeleteBreakpointResponse message) {
        callback.unregistered();
      }

      @Override
      public void onErrorResponse(@NotNull DeleteBreakpointResponse message) {
        callback.errorOccurred("Cannot remote breakpoint");
      }
    });
  }

  @Override
  public void registerAdditionalActions(@NotNull final DefaultActionGroup leftToolbar,
                                        @NotNull final DefaultActionGroup topToolbar,
                                        @NotNull final DefaultActionGroup settings,
                                        @NotNull final PhpDebugProcess process) {
    // Only the top toolbar gains an action; the left toolbar and settings groups are left
    // unchanged.
    topToolbar.add(ActionManager.getInstance().getAction("PhpDebugHideEmptySuperGlobals"));
  }

  @Override
  public XValueMarkerProvider<ZendDebuggerValue, String> createValueMarkerProvider() {
    return null;
  }

  @Override
  public void registerHandlers(@NotNull PhpDebugProcess<ZendDebuggerConnection> debugProcess) {
    final ZendDebuggerConnection connection = debugProcess.getConnection();
    // Without a connection no handlers are registered and the method returns silently.
    if (connection == null) {
      return;
    }

    connection.registerClassHandler(ReadyNotification.class, new ReadyNotificationHandler(debugProcess));
    connection.registerClassHandler(GetFileContentNotification.class, new GetFileContentNotificationHandler(debugProcess));
    connection.registerClassHandler(GetFileContentFastNotification.class, new GetFileContentFastNotificationHandler(debugProcess));
    connection.registerClassHandler(ScriptEndNotification.class, new ScriptEndNotificationHandler(connection));

    // Each StartProcessFileNotification is acknowledged right away with a
    // ContinueProcessFileNotification; no per-file work is done on the IDE side before continuing.
    connection.registerClassHandler(StartProcessFileNotification.class, new InputHandler<StartProcessFileNotification>() {
      @Override
      public void onResponse(@NotNull StartProcessFileNotification message) {
        connection.send(new ContinueProcessFileNotification());
      }
    });
  }

  @Override
  public void registerErrorOutputHandler(@NotNull PhpDebugProcess<ZendDebuggerConnection> debugProcess,
                                         @NotNull final PhpDebugProcess.ErrorOutputHandler handler) {
    final ZendDebuggerConnection connection = debugProcess.getConnection();
    // The caller must guarantee a connection exists; with assertions disabled a null connection
    // fails on the next line instead.
    assert connection != null;
    connection.registerClassHandler(PhpErrorNotification.class, new InputHandler<PhpErrorNotification>() {
      @Override
      public void onResponse(@NotNull PhpErrorNotification message) {
        final String errorText = message.getText();
        final String filename = message.getFilename();
        final int lineNumber = message.getLineNumber();
        // The numeric error type becomes a readable name, and the message is built from name,
        // text, file and line before going to the caller's handler rather than straight to the
        // process console.
        final String errorName = ZendDebugUtil.getErrorName(message.getErrorType());

        handler.onErrorOutput(PhpBundle.message("debug.process.console.error.format", errorName, errorText, filename, String.valueOf(lineNumber)));
      }
    });
  }

  @Override
  public void startStepOver(@NotNull final ZendDebuggerConnection connection) {
    // Sent without a response handler, so the result of the step is not awaited here.
    connection.send(new StepOverRequest(), null);
  }

  @Override
  public void startStepInto(@NotNull final ZendDebuggerConnection connection) {
    connection.send(new StepIntoRequest(), null);
  }

  @Override
  public void startFilteredStepInto(@NotNull final PhpDebugProcess<ZendDebuggerConnection> debugProcess,
                                    @NotNull final ZendDebuggerConnection connection,
                                    @NotNull final PhpStepFiltersConfiguration.State state) {
    // Filtered stepping falls back to a plain step into; the filter state passed in is not
    // consulted.
    startStepInto(connection);
  }

  @Override
  public void startSmartStepInto(@NotNull final PhpDebugProcess<ZendDebuggerConnection> debugProcess) {
    final ZendDebuggerConnection connection = debugProcess.getConnection();
    if (connection != null) {
      // First phase of smart step into: the current call stack size is stored as the initial
      // depth, then a normal step into is issued. Later stops are compared against this depth in
      // handleSmartStepInto; with a stack of 3 frames, initial depth is 3.
      connection.send(new GetCallStackRequest(), new ZendDebuggerResponseHandler<GetCallStackResponse>() {
        @Override
        public void onSuccessResponse(@NotNull GetCallStackResponse message) {
          final List<GetCallStackResponse.StackFrame> frames = message.getStackFrames();
          final int depth = frames.size();

          final PhpSmartStepIntoState state = debugProcess.getSmartStepIntoState();
          // Requires the process to already hold a smart-step state before this response arrives.
          assert state != null;

          state.setInitialDepth(depth);
          startStepInto(connection);
        }
      });
    }
  }

  /**
   * Evaluates get_class($this) at the current stop to get the class context; when evaluation fails
   * the class name is passed on as null. Either way the decision is made by handleSmartStepInto
   * with the same file and line.
   */
  public static void onSmartStepInto(@NotNull final PhpDebugProcess<ZendDebuggerConnection> debugProcess,
                                     @NotNull final String fileName,
                                     int currentLine) {
    final ZendDebuggerConnection connection = debugProcess.getConnection();
    if (connection != null) {
      debugProcess.evalString("get_class($this)", new PhpDebugProcess.StringEvaluateCallback() {
        @Override
        public void evaluated(@NotNull String result) {
          handleSmartStepInto(debugProcess, result, fileName, currentLine, connection);
        }

        @Override
        public void errorOccurred() {
          handleSmartStepInto(debugProcess, null, fileName, currentLine, connection);
        }
      });
    }
  }

  private static void handleSmartStepInto(@NotNull final PhpDebugProcess<ZendDebuggerConnection> debugProcess,
                                          @Nullable final String className,
                                          @NotNull final String fileName,
                                          final int currentLine,
                                          @NotNull final ZendDebuggerConnection connection) {
    final PhpSmartStepIntoState state = debugProcess.getSmartStepIntoState();
    assert state != null;
    // Decision at each smart-step stop. Deeper than the initial depth means a call was entered:
    // finish if it is the target, otherwise step out and try again. At the start depth and line,
    // step in again to reach the next call on that line. Anything else ends the search
    // unsuccessfully. Example with initial depth 3: stop at depth 4 in a non-target function sends
    // StepOut; back at depth 3 on the starting line sends StepInto; depth 3 on another line stops
    // with false.
    connection.send(new GetCallStackRequest(), new ZendDebuggerResponseHandler<GetCallStackResponse>() {
      @Override
      public void onSuccessResponse(@NotNull GetCallStackResponse message) {
        final List<GetCallStackResponse.StackFrame> frames = message.getStackFrames();
        assert !frames.isEmpty();

        final int depth = frames.size();
        if (depth > state.getInitialDepth()) {
          // The last list element is taken as the innermost frame, the same convention onReady
          // uses.
          final GetCallStackResponse.StackFrame firstFrame = frames.get(frames.size() - 1);
          final String name = firstFrame.getCalledFunctionName();

          if (state.isTargetFunctionReached(className, name)) {
            stopSmartStepInto(true);
          }
          else {
            connection.send(new StepOutRequest(), null);
          }
        }
        else if (state.isOnStartPosition(depth, currentLine)) {
          connection.send(new StepIntoRequest(), null);
        }
        else {
          stopSmartStepInto(false);
        }
      }

      // Ends smart-step mode in the process, then builds a suspend context at the current position
      // through onReady so the stop is shown to the user.
      private void stopSmartStepInto(boolean functionAchieved) {
        debugProcess.stopSmartStepInto(functionAchieved);
        onReady(debugProcess, fileName, currentLine);
      }
    });
  }

  @Override
  public void startStepOut(@NotNull final ZendDebuggerConnection connection) {
    connection.send(new StepOutRequest(), null);
  }

  @Override
  public void resume(@NotNull final ZendDebuggerConnection connection) {
    connection.send(new GoRequest(), null);
  }

  @Override
  public void stop(@NotNull final ZendDebuggerConnection connection) {
    // Only a connected session is closed; otherwise nothing is sent. The close notification goes
    // out before connection.stop so that it is still sent over the open connection.
    if (connection.getStatus() == ConnectionStatus.CONNECTED) {
      connection.send(new SessionCloseNotification());
      connection.stop();
    }
  }

  @Override
  public void start(@NotNull PhpDebugProcess<ZendDebuggerConnection> debugProcess) {
    final ZendDebuggerConnection connection = debugProcess.getConnection();
    if (connection == null) {
      return;
    }
    // Returns silently without a connection; otherwise sends a StartRequest with no response
    // handler.
    connection.send(new StartRequest(), null);
  }


  /**
   * Handles a stop at the given remote file and line: logs it along with the mapped local path
   * when a path mapper exists, then fetches the call stack and delivers frames, innermost first,
   * to debugProcess.onReady.
   */
  public static void onReady(@NotNull final PhpDebugProcess<ZendDebuggerConnection> debugProcess,
                             @NotNull final String remoteFileName,
                             final int lineNumber) {
    debugProcess.log(PhpBundle.message("debug.log.stop", remoteFileName, lineNumber));
    final PhpPathMapper pathMapper = debugProcess.getPathMapper();
    if (pathMapper != null) {
      final String localPath = pathMapper.getLocalPath(remoteFileName);
      debugProcess.log(PhpBundle.message("debug.log.path.mapping.remote.local", remoteFileName, localPath));
    }

    final ZendDebuggerConnection connection = debugProcess.getConnection();
    if (connection == null) {
      return;
    }
    connection.send(new GetCallStackRequest(), new ZendDebuggerResponseHandler<GetCallStackResponse>() {
      @Override
      public void onSuccessResponse(@NotNull GetCallStackResponse message) {
        final List<GetCallStackResponse.StackFrame> stackFrames = message.getStackFrames();
        final int stackFramesSize = stackFrames.size();
        // An empty stack is not expected; with assertions off, get(-1) below would throw.
        assert stackFramesSize > 0;
        final List<PhpStackFrame> zendStackFrames = new ArrayList<>();
        final GetCallStackResponse.StackFrame topStackFrame = stackFrames.get(stackFramesSize - 1);

        // The reloader reruns the whole procedure for the same position, so frames are rebuilt
        // from a freshly requested call stack.
        final Runnable reloader = () -> onReady(debugProcess, remoteFileName, lineNumber);
        // The innermost frame uses the stop's own file and line, since stack entries carry caller
        // positions; its function name and parameters come from the last entry.
        zendStackFrames.add(new ZendDebuggerStackFrame(debugProcess, 0, stackFramesSize, remoteFileName, lineNumber, topStackFrame.getCalledFunctionName(),
                                                       topStackFrame.getParameters(), reloader));
        debugProcess.log(PhpBundle.message("debug.log.stack.frame", remoteFileName, lineNumber, topStackFrame.getCalledFunctionName()));

        // Walks outward from the entry below the top. Entry i+1 supplies the caller file, line and
        // function, which is the position inside frame i, while the parameters come from entry i
        // itself. For 3 entries: i=1 uses entry 2's caller data with entry 1's parameters at depth
        // 1; i=0 uses entry 1's caller data with entry 0's parameters at depth 2.
        for (int i = stackFramesSize - 2; i > -1; i--) {
          final GetCallStackResponse.StackFrame stackFrame = stackFrames.get(i + 1);
          final String callerFileName = stackFrame.getCallerFileName();
          final int callerLineNumber = stackFrame.getCallerLineNumber();
          final String callerFunctionName = stackFrame.getCallerFunctionName();

          final int depth = stackFramesSize - i - 1;
          debugProcess.log(PhpBundle.message("debug.log.stack.frame", callerFileName, callerLineNumber, callerFunctionName));
          zendStackFrames.add(new ZendDebuggerStackFrame(debugProcess, depth, stackFramesSize, callerFileName, callerLineNumber, callerFunctionName, stackFrames.get(i).getParameters(), reloader));
        }
        debugProcess.onReady(new PhpSuspendContext(zendStackFrames), null);
      }
    });
  }

 /**
  * Static variant for any process whose connection is a ZendDebuggerConnection: formats PHP errors
  * the same way as the instance method but prints them directly to the process error output.
  */
 public static void registerErrorOutputHandler(@NotNull final PhpDebugProcess<? extends ZendDebuggerConnection> debugProcess) {
   final ZendDebuggerConnection connection = debugProcess.getConnection();
   assert connection != null;
   connection.registerClassHandler(PhpErrorNotification.class, new InputHandler<PhpErrorNotification>() {
     @Override
     public void onResponse(@NotNull PhpErrorNotification message) {
       final String errorText = message.getText();
       final String filename = message.getFilename();
       final int lineNumber = message.getLineNumber();
       final String errorName = ZendDebugUtil.getErrorName(message.getErrorType());
       debugProcess.printErrorOutput(PhpBundle.message("debug.process.console.error.format", errorName, errorText, filename, String.valueOf(lineNumber)));
     }
   });
  }

  /**
   * Forwards each script output notification's text unchanged to the process script output.
   */
  public static void registerOutputHandler(@NotNull final PhpDebugProcess<? extends ZendDebuggerConnection> debugProcess) {
    final ZendDebuggerConnection connection = debugProcess.getConnection();
    assert connection != null;
    connection.registerClassHandler(OutputNotification.class, new InputHandler<OutputNotification>() {
      @Override
      public void onResponse(@NotNull OutputNotification message) {
        debugProcess.printScriptOutput(message.getText());
      }
    });
  }

  @NotNull
  @Override
  public String getSessionIdName() {
    return "session id";
  }

  @Override
  public boolean isConditionalBreakpointSupported(final XBreakpoint<? extends XBreakpointProperties> breakpoint) {
    // Conditions are unsupported for every breakpoint, whatever is passed in; registerBreakpoint
    // does not send its condition either.
    return false;
  }

  @NotNull @Override
  public PhpDebugPathExtractor createPathFromUrlExtractor() {
    return new ZendDebuggerPathExtractor();
  }

  /**
   * Treats the remote path as a URL and converts it to a file path with PhpPathMapper.urlToPath.
   */
  private static class ZendDebuggerPathExtractor implements PhpDebugPathExtractor {
    @NotNull
    @Override
    public String extractPath(@NotNull String remoteFilePath) {
      return PhpPathMapper.urlToPath(remoteFilePath);
    }
  }
}
