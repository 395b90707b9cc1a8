/*
 * Runs a PHP debug session on top of the platform debugger. It accepts a single engine connection
 * through connect and listens to that connection's status. On CONNECTED it registers driver
 * handlers, initializes the connection, registers all pending breakpoints and starts the driver.
 * Each time the engine suspends, onReady checks the stop against a temporary run-to-position
 * breakpoint, exception, line and method breakpoints, evaluating conditions and log expressions
 * remotely before reporting to the session. Step and resume commands go through the driver and
 * record the last command, which the next onReady reads. The connected, stopped and
 * current-connection state is guarded by a private lock, and the consoles, including an
 * interactive PHP console and an optional external stdout tab, are built around the session.
 */
package com.jetbrains.php.debug.common;

import com.intellij.codeWithMe.ClientId;
import com.intellij.execution.console.DuplexConsoleView;
import com.intellij.execution.console.LanguageConsoleBuilder;
import com.intellij.execution.console.LanguageConsoleView;
import com.intellij.execution.filters.CompositeFilter;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteIntentReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.FoldRegion;
import com.intellij.openapi.editor.FoldingModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Trinity;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.ui.AppUIUtil;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XSuspendContext;
import com.intellij.xdebugger.frame.XValueMarkerProvider;
import com.intellij.xdebugger.impl.breakpoints.XLineBreakpointImpl;
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.debug.PhpApplicationDebugConfiguration;
import com.jetbrains.php.debug.PhpDebugSessionLogger;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpDebuggerEditorsProvider;
import com.jetbrains.php.debug.common.smartStepInto.PhpSmartStepIntoHandler;
import com.jetbrains.php.debug.common.smartStepInto.PhpSmartStepIntoState;
import com.jetbrains.php.debug.connection.ConnectionListener;
import com.jetbrains.php.debug.connection.ConnectionStatus;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.debug.stepFilters.PhpStepFiltersConfiguration;
import com.jetbrains.php.debug.xdebug.connection.XdebugConnection;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragmentImpl;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.filters.VarDumpFileFilter;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The class links XDebugProcess to a PHP engine. The driver issues the protocol commands, the
 * strategy supplies path mapping and session policy, and four breakpoint handlers register through
 * this class. It also listens to its own connection as a ConnectionListener, so connection status
 * drives setup and teardown. The strategy is registered with Disposer in the constructor, so
 * disposing the process disposes the strategy too.
 */
@SuppressWarnings({"FieldAccessedSynchronizedAndUnsynchronized", "JavaLangInvokeHandleSignature"})
// TODO: register breakpoints await response
public class PhpDebugProcess<S extends PhpDebugConnection> extends XDebugProcess implements ConnectionListener<S>, Disposable {
  private static final Logger LOG = Logger.getInstance(PhpDebugProcess.class);
  // A bracket pair in console output is folded only when the closing index exceeds the opening
  // index by more than this. For example, "[12345]" spans indexes 0 to 6, a distance of 6, and
  // folds, while "[1234]" has a distance of 5 and does not fold.
  public static final int MIN_TO_FOLD = 5;

  // Caution: do not use this lock for listener notification - it poses threat of the deadlock.
  // Synchronized on this field data update to solve this problem.
  private final Object myLock = new Object();

  // Set by connect and cleared by a DISCONNECTED status. While it is true, connect refuses any
  // further connection. Read and written only under myLock.
  private boolean myConnected = false;
  // Once true, it is never reset, so connect returns false from then on. It is set when the
  // session stops, or when a disconnect stops the session.
  private boolean myStopped = false;
  // Holds the engine id of the breakpoint added by runToPosition. The next onReady unregisters it
  // before handling the stop, and refresh clears it when the connection drops.
  private String myTemporaryBreakpointId = null;
  private RunContentDescriptor myRunContentDescriptor;

  private final PhpSmartStepIntoHandler mySmartStepIntoHandler;
  // Non-null while a smart step into is in progress: startSmartStepInto sets it and
  // stopSmartStepInto clears it.
  private PhpSmartStepIntoState mySmartStepIntoState;
  // onReady reads this to choose its checks. Line breakpoints are matched only after RESUME, and
  // method breakpoints by function name only after AUTO_STEP_OVER. The initial RESUME makes the
  // first stop after start match line breakpoints.
  private PhpStepCommand myLastStepCommand = PhpStepCommand.RESUME;

  // The only connection whose status events are honoured; statusChanged ignores every other
  // connection. It is null before connect and after a disconnect.
  @Nullable private S myConnection;
  @NotNull protected final PhpDebugDriver<S> myDriver;
  // Not final, because setStrategy can replace it. Only the strategy passed to the constructor is
  // registered for disposal and for the path-mappings callback.
  @NotNull private PhpDebugStrategy myStrategy;

  @NotNull private final PhpLineBreakpointHandler<PhpDebugProcess> myBreakpointHandler;
  private final PhpExceptionBreakpointHandler<PhpDebugProcess> myExceptionBreakpointHandler;
  private final PhpMethodBreakpointValidator myMethodBreakpointValidator;
  private final PhpMethodBreakpointRegistrationHandler<PhpDebugProcess, XBreakpoint<PhpMethodBreakpointProperties>> myMethodBreakpointHandler;
  private final PhpMethodBreakpointRegistrationHandler<PhpDebugProcess, XLineBreakpoint<PhpMethodBreakpointProperties>> myLineMethodBreakpointHandler;
  // Either the console given to the constructor or one built by getConsoleView. createConsole
  // places it as the primary view next to the interactive PHP console.
  @Nullable private final ConsoleView myConsole;
  // Created in sessionInitialized only when myWithExternalStdout is set. Until then it is null,
  // and printExternalStdout drops its data.
  @Nullable protected ConsoleView myExternalStdoutConsole;
  protected boolean myWithExternalStdout;

  // Captured at construction and restored around onReady, so that handling a stop runs under the
  // same client id that created the process.
  @Nullable private final ClientId myClientId;

  public PhpDebugProcess(@NotNull XDebugSession session,
                         @NotNull PhpDebugDriver<S> driver,
                         @NotNull PhpDebugStrategy strategy,
                         @Nullable ConsoleView console,
                         boolean withExternalStdout) {
    super(session);

    myDriver = driver;
    myStrategy = strategy;
    // Tying the strategy to this process means it is disposed when the session-stop listener
    // disposes the process.
    Disposer.register(this, myStrategy);

    // Without a supplied console, uses the filtered, folding console from getConsoleView.
    myConsole = console != null ? console : getConsoleView(session.getProject());
    myClientId = ClientId.getCurrentOrNull();
    myExternalStdoutConsole = null;
    myWithExternalStdout = withExternalStdout;
    myBreakpointHandler = new PhpLineBreakpointHandler<>(this);
    myExceptionBreakpointHandler = new PhpExceptionBreakpointHandler<>(this);
    myMethodBreakpointValidator = new PhpMethodBreakpointValidator();
    //noinspection unchecked,rawtypes
    myMethodBreakpointHandler = new PhpMethodBreakpointRegistrationHandler(this, myMethodBreakpointValidator, PhpMethodBreakpointType.class);
    //noinspection unchecked,rawtypes
    myLineMethodBreakpointHandler = new PhpMethodBreakpointRegistrationHandler(this, myMethodBreakpointValidator,
                                                                               PhpLineMethodBreakpointType.class);
    mySmartStepIntoHandler = new PhpSmartStepIntoHandler(this);

    // The pause action is disabled, so the engine suspends only on breakpoints and steps.
    session.setPauseActionSupported(false);

    // On session stop, the listener removes itself so it fires only once. It then marks the
    // process stopped, so no later connection is accepted, and disposes the process on the event
    // dispatch thread.
    session.addSessionListener(new XDebugSessionListener() {
      @Override
      public void sessionStopped() {
        session.removeSessionListener(this);
        doStop();

        AppUIUtil.invokeOnEdt(() -> Disposer.dispose(PhpDebugProcess.this));
      }
    });

    // When path mappings change, remote paths may now resolve, so line breakpoints not yet
    // registered are sent again through registerAllUnregisterBreakpoints.
    strategy.registerPathMappingsChangedCallback(new PathMappingsChangedCallback() {
      @Override
      public void pathMappingsChanged() {
        myBreakpointHandler.registerAllUnregisterBreakpoints();
      }
    });
  }

  // Builds the debug output console. VarDumpFileFilter links are applied first, hyperlink escape
  // sequences are removed from each printed chunk, and long bracketed regions of dumped arrays are
  // folded.
  @SuppressWarnings("DEPRECATION")
  public static @NotNull ConsoleViewImpl getConsoleView(@NotNull Project project) {
    // ANSI hyperlink escape sequences are stripped from the printed text
    String ESCAPE = "\u001B";
    // Longer sequences come before the bare terminator ESC backslash. Otherwise removing the
    // terminator first would leave a stray "^" from ESC backslash caret.
    List<String> list = Arrays.asList(ESCAPE + "]8;;", ESCAPE + "\\^", ESCAPE + "\\");
    return new ConsoleViewImpl(project, false) {

      @Override
      protected @NotNull CompositeFilter createCompositeFilter() {
        // Moves every VarDumpFileFilter ahead of the other predefined filters before the composite
        // is built. Collections.sort is stable, so the others keep their relative order.
        Collections.sort(predefinedFilters, (a, b) -> {
          if (a instanceof VarDumpFileFilter) {
            return -1;
          }
          if (b instanceof VarDumpFileFilter) {
            return 1;
          }
          return 0;
        });
        return super.createCompositeFilter();
      }

      @Override
      public void print(@NotNull String text, @NotNull ConsoleViewContentType contentType) {
        // Each listed sequence is removed in list order from this chunk only, before the text
        // reaches the normal console printing.
        for (String ansi : list) {
          if (text.contains(ansi)) {
            text = text.replace(ansi, "");
          }
        }
        super.print(text, contentType);
      }

      // After the default folding, the whole console text is rescanned, not only startLine to
      // endLine. The scan is skipped when the text has no "array". Square brackets and braces use
      // separate stacks, so a ']' closes only the latest '['. In "array(1) {\n  [0]=>\n
      // int(5)\n}", the "[0]" pair spans 2 characters and stays open, while the braces span far
      // more than 5 and are folded.
      @Override
      protected void updateFoldings(int startLine, int endLine) {
        super.updateFoldings(startLine, endLine);
        FoldingModel model = getEditor().getFoldingModel();
        String output = getText();
        if (!output.contains("array")) {
          return;
        }
        Set<Trinity<Integer, Integer, String>> regions = new HashSet<>();
        Deque<Integer> openIdxSq = new ArrayDeque<>();
        Deque<Integer> openIdx = new ArrayDeque<>();
        // A closer met with an empty stack is ignored. Openers still on a stack at the end produce
        // no region.
        for (int i = 0; i < output.length(); i++) {
          char c = output.charAt(i);
          switch(c) {
            case '[':
              openIdxSq.push(i);
              break;
            case ']':
              if (!openIdxSq.isEmpty()) {
                int start = openIdxSq.pop();
                if (i - start > MIN_TO_FOLD) {
                  regions.add(new Trinity<>(start, i, "<...>"));
                }
              }
              break;
            case '{':
              openIdx.push(i);
              break;
            case '}':
              if (!openIdx.isEmpty()) {
                int start = openIdx.pop();
                if (i - start > MIN_TO_FOLD) {
                  regions.add(new Trinity<>(start, i, "<...>"));
                }
              }
              break;
          }
        }

        // Each fold starts one character after the opening bracket and ends at the closing
        // bracket. Both brackets stay visible and "<...>" replaces the content between them. A
        // null result from addFoldRegion, meaning no region was added, is skipped.
        model.runBatchFoldingOperation(() -> {
          for (Trinity<Integer, Integer, String> stringTrinity : regions) {
            FoldRegion region = model.addFoldRegion(stringTrinity.first + 1, stringTrinity.second, stringTrinity.third);
            if (region != null && region.isExpanded()) {
              region.setExpanded(true);
            }
          }
        });
      }

    };
  }

  // Only later lookups use the new strategy, such as path mapping, stop-on-disconnect and
  // error-output policy. Disposal and the path-mappings callback stay with the original one.
  public void setStrategy(@NotNull PhpDebugStrategy strategy) {
    myStrategy = strategy;
  }

  @Override
  public final @NotNull XDebuggerEditorsProvider getEditorsProvider() {
    // A fresh provider is returned on every call.
    return new PhpDebuggerEditorsProvider();
  }

  // Returns all four handlers: line, exception, method and line-method breakpoints.
  @Override
  public final XBreakpointHandler<?> @NotNull [] getBreakpointHandlers() {
    //noinspection unchecked
    return new XBreakpointHandler[]{getLineBreakpointHandler(), getExceptionBreakpointHandler(), getMethodBreakpointHandler(),
      getLineMethodBreakpointHandler()};
  }

  // The run content descriptor is taken here because it is read from the session at
  // initialization. The external stdout tab is added to that descriptor only when requested.
  @Override
  public void sessionInitialized() {
    XDebugSession session = getSession();
    myRunContentDescriptor = session.getRunContentDescriptor();

    if (myWithExternalStdout) {
      myExternalStdoutConsole = new ConsoleViewImpl(session.getProject(), true);
      PhpDebugUtil.addExternalStdoutTab(myRunContentDescriptor, myExternalStdoutConsole);
    }
  }

  @Nullable
  public RunContentDescriptor getRunContentDescriptor() {
    return myRunContentDescriptor;
  }

  // Reads under myLock so that callers on other threads see the value that connect or
  // statusChanged last wrote.
  @Nullable
  public final S getConnection() {
    synchronized (myLock) {
      return myConnection;
    }
  }

  private void doStop() {
    synchronized (myLock) {
      myStopped = true;
    }
  }

  public boolean isStopped() {
    synchronized (myLock) {
      return myStopped;
    }
  }

  public boolean isConnected() {
    synchronized (myLock) {
      return myConnected;
    }
  }

  public final void printErrorOutput(@NotNull String error) {
    print(error, ConsoleViewContentType.ERROR_OUTPUT);
  }

  public final void printScriptOutput(@NotNull String message) {
    print(message, ConsoleViewContentType.NORMAL_OUTPUT);
  }

  // Output goes to the session's console. When the session has no console, the message is dropped.
  public final void print(@NotNull String message, @NotNull ConsoleViewContentType type) {
    ConsoleView consoleView = getSession().getConsoleView();
    if (consoleView != null) {
      consoleView.print(message, type);
    }
  }

  // Events from a connection other than myConnection are ignored, and views are not rebuilt for
  // them. Any status from the current connection ends with a view rebuild, including statuses the
  // switch does not handle.
  @Override
  public final void statusChanged(@NotNull S connection, @NotNull ConnectionStatus status) {
    synchronized (myLock) {
      if (connection != myConnection) {
        return;
      }
    }

    switch (status) {
      case CONNECTED:
        onConnect();
        break;

      case DISCONNECTED:
        // The flag is set only by the call that clears myConnected. onDisconnect therefore runs
        // once and outside the lock, while listener removal happens inside it.
        boolean disconnect = false;
        synchronized (myLock) {
          if (myConnected) {
            myConnected = false;
            myConnection = null;
            disconnect = true;
            connection.removeListener(this);
          }
        }
        if (disconnect) {
          onDisconnect();
        }

        // Logging and refresh run for every DISCONNECTED event from the current connection, even
        // when this call did not perform the disconnect.
        PhpDebugSessionLogger.getInstance().logSessionEnded(connection);
        refresh();
        break;

      default:
        break;
    }

    XDebugSession debugSession = getSession();
    debugSession.rebuildViews();
  }

  // Returns false when the process has stopped or already holds a connection. The listener is
  // added and myConnection set before updateStatus, so the status that follows passes the identity
  // check in statusChanged.
  public final boolean connect(@NotNull S connection) {
    synchronized (myLock) {
      if (isStopped() || myConnected) {
        return false;
      }

      myConnected = true;
      myConnection = connection;
      connection.addListener(this);
      connection.updateStatus();
    }

    return true;
  }

  @Nullable
  public final PhpPathMapper getPathMapper() {
    return myStrategy.getPathMapper();
  }

  @NotNull
  public PhpDebugStrategy getStrategy() {
    return myStrategy;
  }

  // Driver handlers are registered before initialize sends anything on the connection. The assert
  // relies on connect having set myConnection before CONNECTED could be reported.
  protected void onConnect() {
    registerHandlers();
    S connection = getConnection();
    //noinspection ConstantConditions
    assert connection != null;
    initialize(connection);
  }

  // On success, pending breakpoints of all four kinds are registered before the driver is told to
  // start. On failure, a warning is shown and the session is stopped. The strategy decides the
  // error-output flag passed along.
  protected void initialize(S connection) {
    connection.initializeConnection(new InitializeCallback() {
      @Override
      public void initialized(boolean isJitMode) {
        // todo: implement JIT mode

        getLineBreakpointHandler().registerAllUnregisterBreakpoints();
        getExceptionBreakpointHandler().registerAllUnregisterBreakpoints();
        getMethodBreakpointHandler().registerAllUnregisterBreakpoints();
        getLineMethodBreakpointHandler().registerAllUnregisterBreakpoints();

        PhpDebugProcess.this.start();
      }

      @Override
      public void errorOccurred(@NotNull @Nls String errorTitle, @NotNull @Nls String errorMessage) {
        PhpDebugUtil.showWarningNotification(getSession().getProject(), errorTitle, errorMessage);
        getSession().stop();
      }
    }, myStrategy.isPrintErrorOutput(), false);
  }

  // When the strategy does not stop the session on disconnect, myStopped stays false and
  // myConnected was already cleared, so connect can accept a new connection for the same session.
  private void onDisconnect() {
    if (myStrategy.isStopSessionOnDisconnect()) {
      doStop();
      getSession().stop();
    }
  }

  protected void start() {
    myDriver.start(this);
  }

  // The error-output handler is registered only when the strategy prints error output. It forwards
  // the engine's error text to the session console as ERROR_OUTPUT.
  protected final void registerHandlers() {
    myDriver.registerHandlers(this);

    if (myStrategy.isPrintErrorOutput()) {
      myDriver.registerErrorOutputHandler(this, new ErrorOutputHandler() {
        @Override
        public void onErrorOutput(@NotNull String errorText) {
          PhpDebugProcess.this.printErrorOutput(errorText);
        }
      });
    }
  }

  // The temporary breakpoint id belonged to the dropped connection, so it is cleared. Only the
  // line and exception handlers are refreshed here; the method handlers are not.
  private void refresh() {
    myTemporaryBreakpointId = null;
    getLineBreakpointHandler().refresh();
    getExceptionBreakpointHandler().refresh();
  }

  // unregisterBreakpoint reports a missing connection through errorOccurred with "disconnected".
  public interface UnregisterBreakpointCallback {
    void unregistered();

    void errorOccurred(@Nullable String errorMessage);
  }

  // The id passed to registered is the engine's own identifier, later given to
  // unregisterBreakpoint, as runToPosition does with myTemporaryBreakpointId.
  public interface RegisterBreakpointCallback {
    void registered(@NotNull String breakpointId);

    void errorOccurred(@Nullable String errorMessage);
  }

  // Receives error text produced by the debugged script. registerHandlers installs one that prints
  // it to the session console.
  public interface ErrorOutputHandler {
    void onErrorOutput(@NotNull String errorText);
  }

  /**
   * Used to update path mapping info in breakpoint property.
   */
  public interface PathMappingsChangedCallback {
    void pathMappingsChanged();
  }

  // initialize uses this callback either to register breakpoints and start, or to warn and stop
  // the session.
  public interface InitializeCallback {
    void initialized(boolean isJitMode);

    void errorOccurred(@NotNull @Nls String errorTitle, @Nls @NotNull String errorMessage);
  }

  // evalBoolean calls errorOccurred when there is no connection. handleBreakpoint treats that
  // error as a hit.
  public interface BooleanEvaluateCallback {
    void evaluated(boolean result);

    void errorOccurred();
  }

  // evalString always finishes through evaluate once the expression parses and a connection
  // exists. An implementer can override evaluate to change how the request is sent.
  public interface StringEvaluateCallback {
    void evaluated(@NotNull String result);

    void errorOccurred();

    default void evaluate(PhpDebugConnection connection, String expression, String encoding) {
      connection.evalString(expression, encoding, this);
    }
  }

  // Nothing is released here directly. The strategy and consoles registered with Disposer against
  // this process are disposed by Disposer itself.
  @Override
  public void dispose() {
  }

  // Each message is prefixed with the process hash code so that concurrent sessions can be told
  // apart. It is written only when debug logging is enabled.
  public final void log(String text) {
    StringBuilder builder = new StringBuilder();
    builder.append(hashCode());
    builder.append("# ");
    builder.append(text);

    if (LOG.isDebugEnabled()) {
      LOG.debug(builder.toString());
    }
  }

  // Uses the project's debug output encoding. Without a connection it reports "disconnected"
  // through the callback instead of reaching the driver.
  public final void registerBreakpoint(@NotNull String remoteFilePath, int line, @Nullable String condition,
                                       @NotNull RegisterBreakpointCallback callback) {
    String encoding = PhpDebugUtil.getDebugOutputEncoding(getSession().getProject());
    S connection = getConnection();
    if (connection == null) {
      callback.errorOccurred("disconnected"); // NON-NLS
      return;
    }

    myDriver.registerBreakpoint(connection, remoteFilePath, line, condition, encoding, callback);
  }

  // When the driver has no exception-breakpoint support, a warning notification is shown and the
  // callback is never invoked.
  public final void registerExceptionBreakpoint(@NotNull String exception, @NotNull RegisterBreakpointCallback callback) {
    if (!myDriver.isExceptionalBreakpointSupported()) {
      PhpDebugUtil.getNotificationGroup()
        .createNotification(PhpBundle.message("debug.php.exception.breakpoint.not.supported"), MessageType.WARNING)
        .notify(getSession().getProject());
      return;
    }

    S connection = getConnection();
    if (connection == null) {
      callback.errorOccurred("disconnected"); // NON-NLS
      return;
    }

    myDriver.registerExceptionBreakpoint(connection, exception, callback);
  }

  // Without a connection the callback's errorOccurred receives "disconnected"; otherwise the
  // driver sends the removal request.
  public final void unregisterBreakpoint(@NotNull String breakpointId, @NotNull UnregisterBreakpointCallback callback) {
    S connection = getConnection();
    if (connection == null) {
      callback.errorOccurred("disconnected"); // NON-NLS
      return;
    }
    myDriver.unregisterBreakpoint(connection, breakpointId, callback);
  }

  // todo: handle resolved
  public void onReady(@NotNull PhpSuspendContext suspendContext, @Nullable String exception) {
    // todo: cancel all commands
    try (AccessToken ignored = ClientId.withClientId(myClientId)) {
      // todo: break if already on break (if user click button pause)

      if (myTemporaryBreakpointId != null) {
        // A stop first clears any run-to-position breakpoint. Whether unregistering succeeds or
        // fails, the id is nulled and onReady is called again with the same arguments, so the rest
        // of the method runs only when no temporary breakpoint remains.
        unregisterBreakpoint(myTemporaryBreakpointId, new UnregisterBreakpointCallback() {
          @Override
          public void unregistered() {
            myTemporaryBreakpointId = null;
            onReady(suspendContext, exception);
          }

          @Override
          public void errorOccurred(@Nullable String errorMessage) {
            myTemporaryBreakpointId = null;
            onReady(suspendContext, exception);
          }
        });
        return;
      }

      // A stop with no top frame is not reported and the session resumes.
      PhpStackFrame<?> topFrame = suspendContext.getTopFrame();
      if (topFrame == null) {
        // todo: smart handling unexpected actions
        getSession().resume();
        return;
      }

      // exception
      XBreakpoint<PhpExceptionBreakpointProperties> exceptionBreakpoint;
      // A stop matches an exception breakpoint only by the exception name. A named exception with
      // no matching breakpoint falls through to the line and method checks below.
      if (StringUtil.isNotEmpty(exception) && (exceptionBreakpoint = getExceptionBreakpointHandler().findBreakpoint(exception)) != null) {
        handleBreakpoint(suspendContext, exceptionBreakpoint);
        return;
      }

      XSourcePosition sourcePosition = topFrame.getSourcePosition();

      // Line breakpoints are matched only after RESUME, which runToPosition also sets. After a
      // step, a stop on a breakpoint line is reported as a plain position or method-breakpoint
      // stop.
      if (myLastStepCommand == PhpStepCommand.RESUME && sourcePosition != null) {
        PhpLineBreakpointHandler<?> handler = getLineBreakpointHandler();
        XLineBreakpoint<XBreakpointProperties> breakpoint = handler.findBreakpoint(sourcePosition);
        if (breakpoint != null) {
          handleBreakpoint(suspendContext, breakpoint);
          return;
        }

        // When no breakpoint sits exactly on the stopped line, the handler is asked which
        // breakpoint the engine resolved to this remote file and line.
        XLineBreakpoint<?> originalBreakpoint = findResolvedBreakpoint(sourcePosition, handler);
        if (originalBreakpoint != null) {
          if (originalBreakpoint instanceof XLineBreakpointImpl &&
              PhpApplicationDebugConfiguration.getInstance().getState().isXdebugMoveToResolveBreakpoints()) {
            // the breakpoint was approximately resolved. Updating its location
            XLineBreakpointImpl<?> lineBreakpoint = (XLineBreakpointImpl<?>)originalBreakpoint;
            // The breakpoint model is changed later on the event dispatch thread, moving the
            // breakpoint to the line where the engine actually stopped.
            ApplicationManager.getApplication().invokeLater(() -> {
              lineBreakpoint.setLine(sourcePosition.getLine());
            });
          }
          PhpDebugNotificationUtils.notifyIfNecessary(getSession().getProject(), originalBreakpoint);
          handleBreakpoint(suspendContext, originalBreakpoint);
          return;
        }
      }

      // The function name of the top frame is used for both method-breakpoint lookups below.
      String stopMethodName = topFrame.getFunctionName();

      XBreakpoint<PhpMethodBreakpointProperties> methodBreakpoint;
      // After an automatic step over, stop if the reached function has a method breakpoint
      if (myLastStepCommand == PhpStepCommand.AUTO_STEP_OVER && (methodBreakpoint = myMethodBreakpointValidator.findMethodBreakpoint(stopMethodName)) != null) {
        handleBreakpoint(suspendContext, methodBreakpoint);
        return;
      }

      if (sourcePosition != null) {
        int stopLineNumber = sourcePosition.getLine();

        // For a method breakpoint on the stop line, a predefined PHP function is reported at once.
        // Otherwise, engine version 3.2 or later is reported at once. An older or unknown version
        // triggers an automatic step over, and the next stop matches the AUTO_STEP_OVER check
        // above by function name. Without a connection nothing is reported or resumed.
        if ((methodBreakpoint = myMethodBreakpointValidator.findMethodBreakpointOnLine(stopMethodName, stopLineNumber)) != null) {
          if (PhpCompletionContributor.PHP_PREDEFINED_FUNCTIONS.contains(stopMethodName)) {
            handleBreakpoint(suspendContext, methodBreakpoint);
            return;
          }

          S connection = getConnection();
          if (connection != null) {
            Version xdebugVersion = connection.getEngineVersion();
            if (xdebugVersion != null && xdebugVersion.isOrGreaterThan(3, 2)) {
              handleBreakpoint(suspendContext, methodBreakpoint);
              return;
            }
            startStepOver(true);
          }
          return;
        }
      }

      // Nothing matched, so the stop is shown to the user as an ordinary step or position stop.
      getSession().positionReached(suspendContext);
    }
  }

  @Nullable
  private XLineBreakpoint<?> findResolvedBreakpoint(@NotNull XSourcePosition sourcePosition, @NotNull PhpLineBreakpointHandler handler) {
    PhpPathMapper mapper = myStrategy.getPathMapper();
    if (mapper == null) {
      return null;
    }

    VirtualFile file = sourcePosition.getFile();
    String remoteFilePath = mapper.getRemoteFilePath(file.getPath());
    if (remoteFilePath == null) {
      return null;
    }

    // PhpStorm notation starts with 0, xdebug notation starts with 1
    String resolvedId = handler.findResolvedBreakpoint(remoteFilePath, sourcePosition.getLine() + 1);
    return StringUtil.isNotEmpty(resolvedId) ? handler.findBreakpointById(resolvedId) : null;
  }

  // Conditions are evaluated here only when the driver cannot evaluate them in the engine. A true
  // result reports the hit and false resumes. An evaluation error also reports the hit, so a
  // broken condition stops rather than skips.
  private void handleBreakpoint(PhpSuspendContext suspendContext, XBreakpoint<? extends XBreakpointProperties> breakpoint) {
    XExpression condition = breakpoint.getConditionExpression();
    String breakpointCondition = condition == null ? null : condition.getExpression();
    if (breakpointCondition != null && !isConditionalBreakpointSupported(breakpoint)) {
      evalBoolean(breakpointCondition, new BooleanEvaluateCallback() {
        @Override
        public void evaluated(boolean result) {
          if (result) {
            // todo: also notify user that breakpoint condition were resolved
            onBreakpointReached(breakpoint, suspendContext);
          }
          else {
            getSession().resume();
          }
        }

        @Override
        public void errorOccurred() {
          onBreakpointReached(breakpoint, suspendContext);
        }
      });
    }
    else {
      onBreakpointReached(breakpoint, suspendContext);
    }
  }

  // A log expression is evaluated first. If evaluation fails, a message naming the expression
  // takes the result's place, so the breakpoint is still reported.
  private void onBreakpointReached(@NotNull XBreakpoint<? extends XBreakpointProperties> breakpoint,
                                   @NotNull PhpSuspendContext suspendContext) {
    XExpression expression = breakpoint.getLogExpressionObject();
    String logExpression = expression == null ? null : expression.getExpression();
    if (logExpression != null) {
      evalString(logExpression, new StringEvaluateCallback() {
        @Override
        public void evaluated(@NotNull String result) {
          onBreakpointReached(breakpoint, result, suspendContext);
        }

        @Override
        public void errorOccurred() {
          onBreakpointReached(breakpoint, PhpBundle.message("debug.error.cannot.evaluate.expression0", logExpression), suspendContext);
        }
      });
      return;
    }

    onBreakpointReached(breakpoint, null, suspendContext);
  }

  // When the session does not suspend on this breakpoint, breakpointReached returns false and the
  // engine is resumed.
  private void onBreakpointReached(@NotNull XBreakpoint<? extends XBreakpointProperties> breakpoint,
                                   @Nullable String evaluatedLogExpression,
                                   @NotNull PhpSuspendContext suspendContext) {
    if (!getSession().breakpointReached(breakpoint, evaluatedLogExpression, suspendContext)) {
      getSession().resume();
    }
  }

  // Asks the driver whether the engine evaluates this breakpoint's condition itself.
  protected final boolean isConditionalBreakpointSupported(XBreakpoint<? extends XBreakpointProperties> breakpoint) {
    return myDriver.isConditionalBreakpointSupported(breakpoint);
  }

  @NotNull
  public final PhpLineBreakpointHandler getLineBreakpointHandler() {
    return myBreakpointHandler;
  }

  @NotNull
  public PhpExceptionBreakpointHandler<PhpDebugProcess> getExceptionBreakpointHandler() {
    return myExceptionBreakpointHandler;
  }

  @NotNull
  public PhpMethodBreakpointRegistrationHandler<PhpDebugProcess, XBreakpoint<PhpMethodBreakpointProperties>> getMethodBreakpointHandler() {
    return myMethodBreakpointHandler;
  }

  @NotNull
  public PhpMethodBreakpointRegistrationHandler<PhpDebugProcess, XLineBreakpoint<PhpMethodBreakpointProperties>> getLineMethodBreakpointHandler() {
    return myLineMethodBreakpointHandler;
  }

  // These callbacks forward path-resolution failures for a frame node to the current strategy,
  // together with a reloader that retries the resolution.
  public final void onCannotFindPathMapper(@NotNull XCompositeNode node, @NotNull Runnable reloader) {
    myStrategy.onCannotFindPathMapper(node, reloader);
  }

  public final void onCannotFindLocalPath(@NotNull XCompositeNode node, @NotNull String remoteFilePath, @NotNull Runnable reloader) {
    myStrategy.onCannotFindLocalPath(node, remoteFilePath, reloader);
  }

  public final void onCannotFindLocalFile(@NotNull XCompositeNode node, @NotNull String remoteFilePath, @NotNull String localPath,
                                          @NotNull Runnable reloader) {
    myStrategy.onCannotFindLocalFile(node, remoteFilePath, localPath, reloader);
  }

  public void onScriptOutsideProject(@NotNull XCompositeNode node,
                                     @NotNull String remoteFilePath,
                                     @NotNull VirtualFile localFile,
                                     @NotNull Runnable reloader) {
    myStrategy.onScriptOutsideProject(node, remoteFilePath, localFile, reloader);
  }

  // Without a connection the callback fails immediately. Otherwise the expression goes to the
  // engine with the project's debug output encoding.
  public final void evalBoolean(@NotNull String booleanExpression, @NotNull BooleanEvaluateCallback callback) {
    String encoding = PhpDebugUtil.getDebugOutputEncoding(getSession().getProject());
    S connection = getConnection();
    if (connection == null) {
      callback.errorOccurred();
      return;
    }
    connection.evalBoolean(booleanExpression, encoding, callback);
  }

  // The expression is first parsed locally in a read action. If it does not parse, the callback
  // fails and no request is sent. After that, the same connection check as evalBoolean applies.
  public final void evalString(@NotNull String expression, @NotNull StringEvaluateCallback callback) {
    Boolean valid = ReadAction.compute(() -> {
      return isValidToStringArgument(expression);
    });
    if (!valid) {
      callback.errorOccurred();
      return;
    }

    String encoding = PhpDebugUtil.getDebugOutputEncoding(getSession().getProject());
    S connection = getConnection();
    if (connection == null) {
      callback.errorOccurred();
      return;
    }

    callback.evaluate(connection, expression, encoding);
  }

  // Sends the expression straight to the connection, without the syntax check or the callback's
  // evaluate hook.
  private static void doEval(@NotNull String expression, @NotNull StringEvaluateCallback callback, String encoding, PhpDebugConnection connection) {
    connection.evalString(expression, encoding, callback);
  }

  // Builds an in-memory PHP file "<?php X;", where X is the expression wrapped in
  // XdebugConnection's to-string form, and finds the first unary expression in it. The expression
  // is valid when that expression's operand exists and contains no parse error element.
  private boolean isValidToStringArgument(String expression) {
    PsiFile fragment = PsiManager.getInstance(getSession().getProject())
      .findFile(new LightVirtualFile("fragment." + PhpFileType.INSTANCE.getDefaultExtension(),
                                     "<?php " + XdebugConnection.getToStringExpression(expression) + ";"));
    UnaryExpression castExpression = PsiTreeUtil.findChildOfType(fragment, UnaryExpression.class);
    PhpPsiElement value = castExpression != null ? castExpression.getValue() : null;
    return value != null && PsiTreeUtil.findChildOfType(value, PsiErrorElement.class) == null;
  }

  @Nullable
  @Override
  public XSmartStepIntoHandler<?> getSmartStepIntoHandler() {
    return mySmartStepIntoHandler;
  }

  @Nullable
  public PhpSmartStepIntoState getSmartStepIntoState() {
    return mySmartStepIntoState;
  }

  // True from startSmartStepInto until stopSmartStepInto.
  public boolean isProcessingSmartStepInto() {
    return mySmartStepIntoState != null;
  }

  /**
   * This method adds temporary breakpoint which will be auto removed after reached.
   */
  public final void runToPosition(@NotNull XSourcePosition position, @Nullable XSuspendContext context) {
    // RESUME is recorded, so that once the temporary breakpoint is removed, the stop at the target
    // is checked against line breakpoints like any resumed stop.
    myLastStepCommand = PhpStepCommand.RESUME;

    // If the target cannot be turned into a remote path, or no connection exists, the session
    // simply resumes without a temporary breakpoint.
    PhpPathMapper pathMapper = getPathMapper();
    if (pathMapper == null) {
      getSession().resume();
      return;
    }

    VirtualFile file = position.getFile();
    String remoteFilePath = pathMapper.getRemoteFilePath(file);
    if (remoteFilePath == null) {
      getSession().resume();
      return;
    }

    S connection = getConnection();
    if (connection == null) {
      getSession().resume();
      return;
    }

    // On success, the engine id is kept for onReady to remove on the next stop before resuming. On
    // error, the session resumes with no temporary breakpoint.
    myDriver.registerBreakpoint(connection, remoteFilePath, position.getLine(), null, "", new RegisterBreakpointCallback() {
      @Override
      public void registered(@NotNull String breakpointId) {
        myTemporaryBreakpointId = breakpointId;
        getSession().resume();
      }

      @Override
      public void errorOccurred(@Nullable String errorMessage) {
        getSession().resume();
      }
    });
  }

  // The line range is shifted by one, so a selected range of 4 to 6 is stored as 5 to 7, before
  // the driver starts the smart step.
  public final void startSmartStepInto(int lineRangeStart, int lineRangeEnd, @Nullable Set<String> classReference, String... variant) {
    myLastStepCommand = PhpStepCommand.STEP_INTO;
    // normalize lines (Xdebug starts lines numeration from 1, PhpStorm from 0)
    mySmartStepIntoState = new PhpSmartStepIntoState(classReference, variant, lineRangeStart + 1, lineRangeEnd + 1);
    myDriver.startSmartStepInto(this);
  }

  // A warning is shown when the chosen function never ran. The state is cleared in either case.
  public void stopSmartStepInto(boolean methodWasExecuted) {
    if (!methodWasExecuted) {
      PhpDebugUtil.getNotificationGroup()
        .createNotification(PhpBundle.message("debug.process.smart.step.into.function.was.not.executed"), MessageType.WARNING)
        .notify(getSession().getProject());
    }
    mySmartStepIntoState = null;
  }

  // Does nothing without a connection. AUTO_STEP_OVER marks a step issued by onReady for a method
  // breakpoint, as opposed to a user step over.
  private void startStepOver(boolean isAutoStep) {
    S connection = getConnection();
    if (connection == null) {
      return;
    }

    if (isAutoStep) {
      myLastStepCommand = PhpStepCommand.AUTO_STEP_OVER;
    }
    else {
      myLastStepCommand = PhpStepCommand.STEP_OVER;
    }
    myDriver.startStepOver(connection);
  }
  
  // User-initiated step over, recorded as STEP_OVER.
  public final void startStepOver(@Nullable XSuspendContext context) {
    startStepOver(false);
  }

  // Always sends an unfiltered step into, ignoring the step-filter configuration.
  public void startForceStepInto(@Nullable XSuspendContext context) {
    S connection = getConnection();
    if (connection == null) {
      return;
    }

    myLastStepCommand = PhpStepCommand.STEP_INTO;
    myDriver.startStepInto(connection);
  }

  // When any step filter is configured, the driver performs a filtered step into. Otherwise it
  // sends a plain step into.
  public final void startStepInto(@Nullable XSuspendContext context) {
    S connection = getConnection();
    if (connection == null) {
      return;
    }

    myLastStepCommand = PhpStepCommand.STEP_INTO;
    XDebugSession xDebugSession = getSession();
    PhpStepFiltersConfiguration.State state = PhpStepFiltersConfiguration.getInstance(xDebugSession.getProject()).getState();
    if (!state.isNothingToSkip()) {
      myDriver.startFilteredStepInto(this, connection, state);
    }
    else {
      myDriver.startStepInto(connection);
    }
  }

  public final void startStepOut(@Nullable XSuspendContext context) {
    S connection = getConnection();
    if (connection == null) {
      return;
    }

    myLastStepCommand = PhpStepCommand.STEP_OUT;
    myDriver.startStepOut(connection);
  }

  // Asks the driver to stop the engine. It does not set myStopped; that happens through the
  // session listener or onDisconnect.
  public final void stop() {
    S connection = getConnection();
    if (connection == null) {
      return;
    }
    myDriver.stop(connection);
  }

  // Records RESUME so the next stop is checked against line breakpoints.
  public final void resume(@Nullable XSuspendContext context) {
    S connection = getConnection();
    if (connection == null) {
      return;
    }

    myLastStepCommand = PhpStepCommand.RESUME;
    myDriver.resume(connection);
  }

  // Toolbar, settings and value-marker contributions come from the driver.
  public final void registerAdditionalActions(@NotNull DefaultActionGroup leftToolbar,
                                              @NotNull DefaultActionGroup topToolbar,
                                              @NotNull DefaultActionGroup settings) {
    myDriver.registerAdditionalActions(leftToolbar, topToolbar, settings, this);
  }

  @Nullable
  public final XValueMarkerProvider<?, ?> createValueMarkerProvider() {
    return myDriver.createValueMarkerProvider();
  }

  @NotNull
  public final String getSessionIdName() {
    return myDriver.getSessionIdName();
  }

  // The strategy supplies extra popup-menu actions for a line breakpoint.
  @NotNull
  public List<? extends AnAction> getAdditionalBreakpointPopupMenuActions(@NotNull XLineBreakpoint<XBreakpointProperties> breakpoint) {
    return myStrategy.getAdditionalBreakpointPopupMenuActions(breakpoint);
  }

  // True only after sessionInitialized created the external stdout console.
  public boolean isExternalStdoutEnabled() {
    return myExternalStdoutConsole != null;
  }

  public void printExternalStdout(@NotNull String data) {
    if (myExternalStdoutConsole != null) {
      myExternalStdoutConsole.print(data, ConsoleViewContentType.NORMAL_OUTPUT);
    }
  }

  // While the project is open, the console is wrapped with an interactive PHP console. With a
  // disposed project, the plain console or the default console is returned.
  @Override
  public @NotNull ExecutionConsole createConsole() {
    XDebugSession session = getSession();
    if (myConsole != null) {
      if (!session.getProject().isDisposed()) {
        return createInteractiveConsole(session, myConsole);
      }
      return myConsole;
    }
    if (!session.getProject().isDisposed()) {
      return createInteractiveConsole(session);
    }
    return super.createConsole();
  }

  // The given console is the primary view and the PHP input console the secondary. Message filters
  // are added only when a path mapper exists.
  private @NotNull ExecutionConsole createInteractiveConsole(@NotNull XDebugSession session, ConsoleView console) {
    XDebugProcess process = session.getDebugProcess();
    final PhpDebuggerConsoleExecuteActionHandler executeActionHandler = new PhpDebuggerConsoleExecuteActionHandler(process);
    final com.intellij.execution.process.ProcessHandler handler = process.getProcessHandler();
    final LanguageConsoleView consoleView = createLanguageConsole(session, executeActionHandler, handler);

    final DuplexConsoleView<ConsoleView, LanguageConsoleView> duplexConsoleView =
      new DuplexConsoleView<ConsoleView, LanguageConsoleView>(console, consoleView, "php.debug.console.enabled") {

        @Override
        public void enableConsole(boolean primary) {
          // Switching is deferred to the event dispatch thread. When only the input console is
          // shown, its editor takes focus.
          ApplicationManager.getApplication().invokeLater(() -> {
            super.enableConsole(primary);
            if (!primary && !isPrimaryConsoleEnabled()) {
              LanguageConsoleView phpConsole = getSecondaryConsoleView();
              IdeFocusManager.findInstance().requestFocus(phpConsole.getCurrentEditor().getContentComponent(), true);
            }
          });
        }
      };

    PhpPathMapper mapper = myStrategy.getPathMapper();
    if (mapper != null) {
      // todo: provide custom filter to highlight local source scripts in tostring result! (!important for latest check)
      PhpExecutionUtil.addMessageFilters(session.getProject(), duplexConsoleView, mapper);
    }

    // Both virtual files are tagged with PHP_INTERACTIVE_CONSOLE so the editors provider can
    // recognise input typed in this console.
    consoleView.getVirtualFile().putUserData(PhpDebuggerEditorsProvider.PHP_INTERACTIVE_CONSOLE, true);
    duplexConsoleView.getSecondaryConsoleView().getVirtualFile().putUserData(PhpDebuggerEditorsProvider.PHP_INTERACTIVE_CONSOLE, true);
    duplexConsoleView.setEnabled(true);
    // The duplex view follows the process output, and the listener makes the input console
    // read-only when the process ends.
    duplexConsoleView.attachToProcess(handler);
    handler.addProcessListener(getListener(handler, consoleView));

    // Registering with this process means the console is disposed when the session stops and the
    // process is disposed.
    Disposer.register(this, duplexConsoleView);

    return duplexConsoleView;
  }

  // Same setup as the duplex variant, but only the PHP input console is returned, with filters
  // attached to it directly.
  private @NotNull ExecutionConsole createInteractiveConsole(@NotNull XDebugSession session) {
    XDebugProcess process = session.getDebugProcess();
    final PhpDebuggerConsoleExecuteActionHandler executeActionHandler = new PhpDebuggerConsoleExecuteActionHandler(process);
    final com.intellij.execution.process.ProcessHandler handler = process.getProcessHandler();
    final LanguageConsoleView consoleView = createLanguageConsole(session, executeActionHandler, handler);

    PhpPathMapper mapper = myStrategy.getPathMapper();
    if (mapper != null) {
      // todo: provide custom filter to highlight local source scripts in tostring result! (!important for latest check)
      PhpExecutionUtil.addMessageFilters(session.getProject(), consoleView, mapper);
    }

    consoleView.getVirtualFile().putUserData(PhpDebuggerEditorsProvider.PHP_INTERACTIVE_CONSOLE, true);
    handler.addProcessListener(getListener(handler, consoleView));

    Disposer.register(this, consoleView);

    return consoleView;
  }

  // The listener is one-shot: it removes itself on termination and, on the event dispatch thread,
  // makes the console read-only unless the project has been disposed.
  private static @NotNull ProcessListener getListener(com.intellij.execution.process.ProcessHandler handler, LanguageConsoleView consoleView) {
    return new ProcessListener() {
      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        handler.removeProcessListener(this);
        AppUIUtil.invokeOnEdt(() -> {
          if (!consoleView.getProject().isDisposed()) {
            consoleView.setEditable(false);
          }
        });
      }
    };
  }

  // Builds a multi-line PHP input console whose PSI file is an expression fragment tied to the
  // current stop. The build runs inside a write-intent read action.
  private static @NotNull LanguageConsoleView createLanguageConsole(@NotNull XDebugSession session,
                                                                   PhpDebuggerConsoleExecuteActionHandler executeActionHandler,
                                                                   com.intellij.execution.process.ProcessHandler handler) {
    final LanguageConsoleBuilder builder = new LanguageConsoleBuilder()
      .processHandler(handler)
      .initActions(executeActionHandler, "php-debugger-repl")
      .oneLineInput(false)
      .psiFileFactory((virtualFile, currentProject) -> {
        return createConsolePsiFile(session, virtualFile, currentProject);
      })
      .processInputStateKey("php.debugger.console.stdin");

    return WriteIntentReadAction.compute(() -> builder.build(session.getProject(), PhpLanguage.INSTANCE));
  }

  // Same pattern as exception breakpoints: unsupported drivers produce a warning and no callback,
  // and a missing connection reports "disconnected".
  public final void registerMethodBreakpoint(PhpMethodBreakpointProperties properties, RegisterBreakpointCallback callback) {
    if (!myDriver.isMethodBreakpointSupported()) {
      PhpDebugUtil.getNotificationGroup()
        .createNotification(PhpBundle.message("debug.php.method.breakpoint.dialog.title"), MessageType.WARNING)
        .notify(getSession().getProject());
      return;
    }

    S connection = getConnection();
    if (connection == null) {
      callback.errorOccurred("disconnected");
      return;
    }

    myDriver.registerMethodBreakpoint(connection, properties, callback);
  }

  private static PsiFile createConsolePsiFile(XDebugSession session, VirtualFile file, Project currentProject) {
    // Falls back to the default project when the console's project is disposed. The fragment takes
    // its context element from the session's current position, so it parses against the current
    // stop.
    Project project = currentProject.isDisposed() ? ProjectManager.getInstance().getDefaultProject() : currentProject;
    PsiElement context = PhpDebuggerEditorsProvider.getContextElement(project, session.getCurrentPosition());

    return new PhpExpressionCodeFragmentImpl(project, file, PhpElementTypes.CODE_FRAGMENT, context, true);
  }

  // Records the last command sent to the engine. AUTO_STEP_OVER separates the step issued for
  // method breakpoints from a user's STEP_OVER.
  private enum PhpStepCommand {
    STEP_INTO,
    STEP_OVER,
    STEP_OUT,
    RESUME,
    AUTO_STEP_OVER
  }
}
