/*
 * Carries a DBGP debugger session over a pair of streams. It parses incoming messages through
 * DbgpUtil and writes commands as UTF-8 text ending in a NUL character. init reads the engine's
 * first message: an init notification supplies the session id, file, engine version and language
 * version, and a validation message is answered with "Ready". initialize then runs a configurator
 * chosen by connection kind and the breakpoint-resolution setting. Once that finishes, a status
 * request decides whether to step into the script in normal or JIT mode. Session status from
 * responses drives isDebugSessionActive, context names are cached after the first load, and a
 * detach flag picks the request that ends the session.
 */
package com.jetbrains.php.debug.xdebug.connection;

import com.intellij.openapi.util.Version;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpApplicationDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.connection.InputReader;
import com.jetbrains.php.debug.connection.OutputWriter;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.debug.xdebug.XdebugExtension;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ContextNamesRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ContextNamesResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpInputMessage;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpOutputMessage;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpStatus;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DetachRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ErrorResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.EvalRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.InitNotification;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StatusRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StatusResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StepIntoRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StopRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ValidationResponse;
import com.jetbrains.php.debug.xdebug.debugger.XdebugConnectionDetacher;
import com.jetbrains.php.debug.xdebug.handlers.DbgpBooleanEvalResponseHandler;
import com.jetbrains.php.debug.xdebug.handlers.DbgpResponseHandler;
import com.jetbrains.php.debug.xdebug.handlers.DbgpStringEvalResponseHadler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XdebugConnection extends PhpDebugConnection<DbgpInputMessage, DbgpOutputMessage> {

  /**
   * Encoding name given to both eval response handlers; it is separate from the encoding argument
   * sent inside each EvalRequest.
   */
  private static final String CHARSET_ENCODE = "UTF-8";

  /**
   * Empty string until an init notification arrives; it stays empty if the first message was a
   * validation message.
   */
  protected String mySessionId;
  private String myFileName;
  /**
   * Null until an init notification is parsed; isIncludeReturnValueBreakpointSupported treats null
   * as supported.
   */
  private Version myEngineVersion;
  private @Nullable String myLanguageVersion;
  /**
   * Starts as STARTING, so isDebugSessionActive is already true before any status response is
   * seen.
   */
  private DbgpStatus myDebugSessionStatus = DbgpStatus.STARTING;
  /**
   * Cache of context names; null until the first context-names response is stored.
   */
  private final AtomicReference<Map<Integer, String>> myContexts = new AtomicReference<>(null);
  /**
   * Only read by createStopRequest and isToDetach; it changes nothing until the session is ended.
   */
  private boolean myToDetach;

  public XdebugConnection(@NotNull InputStream inputStream, @NotNull OutputStream outputStream) {
    super(inputStream, outputStream);

    mySessionId = "";
    myFileName = "";
    myEngineVersion = null;
  }

  @Override
  public void init() throws IOException {
    // read the first message: an init notification, or a validation request that is answered with "Ready"
    DbgpInputMessage message = myInputReader.read();
    logMessage(message, "<-");
    if (message instanceof InitNotification) {
      onInitNotification((InitNotification)message);
    }
    // The two checks are independent, and any other first message is only logged and ignored.
    if (message instanceof ValidationResponse) {
      myOutputWriter.write(new DbgpOutputMessage("Ready") {
      });
    }
  }

  protected void onInitNotification(@NotNull InitNotification initNotification) {
    mySessionId = initNotification.getSessionId();
    myFileName = initNotification.getFileUri();
    // getEngineVersion is declared @Nullable, so callers must handle the case where no version was
    // recorded.
    myEngineVersion = Version.parseVersion(initNotification.getEngineVersion());
    myLanguageVersion = initNotification.getLanguageVersion();
  }

  @Override
  protected boolean isDebugSessionActive() {
    // Every status other than STOPPING and STOPPED counts as active, including STARTING and BREAK.
    return myDebugSessionStatus != DbgpStatus.STOPPING && myDebugSessionStatus != DbgpStatus.STOPPED;
  }

  /**
   * Called from checkStatus and stepInto with the status taken from each engine response.
   */
  public void onDebugSessionStatusChanged(@NotNull DbgpStatus newStatus) {
    myDebugSessionStatus = newStatus;
  }

  @Override
  public @Nullable Version getEngineVersion() {
    return myEngineVersion;
  }

  @Override
  public @Nullable String getPhpVersion() {
    return myLanguageVersion;
  }

  @Override
  public @NotNull String getSessionId() {
    return mySessionId;
  }

  @Override
  public @NotNull String getFilePath() {
    return myFileName;
  }

  @Override
  public @NotNull String getEngineName() {
    return XdebugExtension.INSTANCE.getName();
  }

  /**
   * If the cache is empty, each call sends its own request, so two calls made before the first
   * reply both hit the engine. On a cache hit the consumer runs at once; otherwise it runs later
   * from the response handler.
   */
  public void loadContextNames(Consumer<Map<Integer, String>> onContextNamesLoaded) {
    if (myContexts.get() == null) {
      send(new ContextNamesRequest(), new DbgpResponseHandler<ContextNamesResponse>() {
        @Override
        public void onSuccessResponse(@NotNull ContextNamesResponse message) {
          Map<Integer, String> contexts = message.getContexts();
          if (myContexts.get() == null) {
            // compareAndSet keeps whichever map was stored first, but this consumer still receives
            // the map from its own response.
            myContexts.compareAndSet(null, contexts);
          }
          onContextNamesLoaded.accept(contexts);
        }
      });
    }
    else {
      onContextNamesLoaded.accept(myContexts.get());
    }
  }

  @Override
  public void startDetach(@Nullable String reason) {
    // The detacher gets this connection and the optional reason; init starts the detach work.
    final XdebugConnectionDetacher detacher = new XdebugConnectionDetacher(this, reason);
    detacher.init();
  }

  @Override
  public boolean isIncludeReturnValueBreakpointSupported() {
    Version version = getEngineVersion();
    // An unknown version is assumed to support the feature; for example, 3.1 gives false, while
    // 3.2 or 3.3 gives true.
    return version == null || version.isOrGreaterThan(3, 2);
  }

  @Override
  protected @NotNull InputReader<DbgpInputMessage> createInputReader(InputStream in) {
    return new MyInputReader(in);
  }

  @Override
  protected @NotNull OutputWriter<DbgpOutputMessage> createOutputWriter(OutputStream out) {
    return new MyOutputWriter(out);
  }

  public DbgpRequest<?> createStopRequest() {
    // After setToDetach(true), ending the session sends a detach request instead of a stop, which
    // is meant to let the script keep running.
    return myToDetach ? new DetachRequest() : new StopRequest();
  }

  public void setToDetach(boolean toDetach) {
    myToDetach = toDetach;
  }

  public boolean isToDetach() {
    return myToDetach;
  }

  @Override
  public void evalBoolean(@NotNull String booleanExpression, @NotNull String encoding, @NotNull final PhpDebugProcess.BooleanEvaluateCallback callback) {
    // Results are handled with CHARSET_ENCODE whatever encoding was passed in, and any eval error
    // reaches the callback without its message.
    send(new EvalRequest(booleanExpression, encoding), new DbgpBooleanEvalResponseHandler(CHARSET_ENCODE) {
      @Override
      public void onEval(boolean value) {
        callback.evaluated(value);
      }

      @Override
      public void onEvalError(@NotNull String errorMessage) {
        callback.errorOccurred();
      }
    });
  }

  @Override
  public void evalString(@NotNull String expression, @NotNull String encoding, @NotNull final PhpDebugProcess.StringEvaluateCallback callback) {
    // The expression is wrapped in a string cast before evaluation, so "$a + 1" is sent as
    // "(string)($a + 1)".
    doEvaluate(getToStringExpression(expression), encoding, callback);
  }

  public void doEvaluate(String expression,
                         @NotNull String encoding,
                         final PhpDebugProcess.@NotNull StringEvaluateCallback callback) {
    send(new EvalRequest(expression, encoding), new DbgpStringEvalResponseHadler(CHARSET_ENCODE) {
      @Override
      public void onEval(@NotNull String value) {
        callback.evaluated(value);
      }

      @Override
      public void onEvalError(@NotNull String errorMessage) {
        callback.errorOccurred();
      }
    });
  }

  public static String getToStringExpression(@NotNull String expression) {
    // The extra parentheses make the cast apply to the whole expression rather than only to its
    // first operand.
    return String.format("(string)(%1$s)", expression);
  }

  @Override
  protected void initialize(@NotNull PhpDebugProcess.InitializeCallback callback, boolean isExternalConnection) {
    // The global debug setting is read again on every initialize, so a change takes effect for the
    // next connection.
    boolean resolveBreakpoints = PhpApplicationDebugConfiguration.getInstance().getState().isXdebugResolveBreakpoints();
    XdebugConnectionConfigurator xdebugConnectionConfigurator =
      XdebugConnectionConfigurator.create(isExternalConnection, resolveBreakpoints);
    // checkStatus runs only after the configurator calls back, so the status query follows all
    // configuration commands.
    xdebugConnectionConfigurator.configure(this, () -> checkStatus(this, callback));
  }

  private static void checkStatus(@NotNull final XdebugConnection connection, @NotNull final PhpDebugProcess.InitializeCallback callback) {
    connection.send(new StatusRequest(), new DbgpResponseHandler<StatusResponse>() {
      @Override
      public void onSuccessResponse(@NotNull StatusResponse message) {
        // The status is recorded before branching, so isDebugSessionActive reflects it even when
        // the error branch is taken.
        connection.onDebugSessionStatusChanged(message.getStatus());
        // STARTING means the script has not run yet, so the step is not in JIT mode; BREAK means
        // the engine is already paused, so it is JIT mode; any other status is reported as
        // unsupported.
        switch (message.getStatus()) {
          case STARTING:
            stepInto(connection, callback, false);
            break;
          case BREAK:
            stepInto(connection, callback, true);
            break;
          default:
            callback.errorOccurred(PhpBundle.message("debug.zend.error.title.cannot.accept.external.xdebug.connection"),
                                   PhpBundle.message("debug.xdebug.error.unsupported.protocol.version"));
        }
      }

      @Override
      public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
        // An error reply to the status query is reported with the same title and message as an
        // unexpected status.
        callback
          .errorOccurred(PhpBundle.message("debug.zend.error.title.cannot.accept.external.xdebug.connection"),
                         PhpBundle.message("debug.xdebug.error.unsupported.protocol.version"));
      }
    });
  }

  private static void stepInto(@NotNull final XdebugConnection connection, @NotNull final PhpDebugProcess.InitializeCallback callback, final boolean isJitMode) {
    connection.send(new StepIntoRequest(), new DbgpResponseHandler<StatusResponse>() {
      @Override
      public void onSuccessResponse(@NotNull StatusResponse message) {
        // The callback is told about initialization before the status from the step response is
        // recorded.
        callback.initialized(isJitMode);
        connection.onDebugSessionStatusChanged(message.getStatus());
      }

      @Override
      public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
        callback
          .errorOccurred(PhpBundle.message("debug.zend.error.title.cannot.accept.external.xdebug.connection"),
                         PhpBundle.message("debug.xdebug.error.unsupported.protocol.version"));
      }
    });
  }

  @Override
  protected void handleClassCastException(@NotNull ClassCastException e) {
    // A response of the wrong type is logged as an error here instead of being rethrown.
    LOG.error("Can not handle debugger response due to wrong response type.\n" +
              "Please, report the issue with attached xdebug log. You can generate it by enabling 'xdebug.remote_log=<path_to_log>' option " +
              "in php.ini.", e);
  }

  public static class MyInputReader implements InputReader<DbgpInputMessage> {

    private final InputStream myInputStream;

    public MyInputReader(@NotNull InputStream inputStream) {
      myInputStream = inputStream;
    }

    @Override
    public @NotNull DbgpInputMessage read() throws IOException {
      // Parsing is handed to DbgpUtil; this reader keeps the stream but never closes it.
      return DbgpUtil.readMessage(myInputStream);
    }
  }

  public static class MyOutputWriter implements OutputWriter<DbgpOutputMessage> {

    private final Writer myWriter;

    public MyOutputWriter(@NotNull OutputStream outputStream) {
      // A single writer is kept for the connection, so characters it buffers leave only when write
      // flushes.
      myWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
    }

    @Override
    public void write(DbgpOutputMessage output) throws IOException {
      // The message writes its own text to the shared writer; the terminator and the flush are
      // added below.
      output.serialize(myWriter);
      // each message is terminated by a NUL character
      myWriter.write(0);
      // Flushing after every message sends the whole command to the engine before any reply is
      // awaited.
      myWriter.flush();
    }
  }
}
