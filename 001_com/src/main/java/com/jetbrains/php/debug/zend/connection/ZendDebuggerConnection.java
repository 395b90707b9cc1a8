/*
 * Manages one Zend Debugger session over a pair of streams. init reads the server's session_start
 * message and parses its file name, query and mode into a Configuration. initialize then
 * negotiates a protocol version whose value depends on whether profiling was requested. Messages
 * travel as packets through MyInputReader and MyOutputWriter, which wrap the streams in data
 * streams and leave encoding to ZendDebugUtil. Eval requests carry anonymous handlers that forward
 * their outcome to the caller's callback, while profiler and coverage results are nullable fields
 * filled through setters.
 */
package com.jetbrains.php.debug.zend.connection;

import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.connection.InputReader;
import com.jetbrains.php.debug.connection.OutputWriter;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.debug.zend.ZendDebugUtil;
import com.jetbrains.php.debug.zend.ZendDebuggerExtension;
import com.jetbrains.php.debug.zend.handlers.EvalResponseHandler;
import com.jetbrains.php.debug.zend.handlers.ZendDebuggerBooleanEvalResponseHandler;
import com.jetbrains.php.debug.zend.handlers.ZendDebuggerResponseHandler;
import com.jetbrains.php.debug.zend.messages.EvalRequest;
import com.jetbrains.php.debug.zend.messages.GetCallTraceResponse;
import com.jetbrains.php.debug.zend.messages.GetCodeCoverageResponse;
import com.jetbrains.php.debug.zend.messages.GetProfilerInfoResponse;
import com.jetbrains.php.debug.zend.messages.GetScriptProfilerInfoResponse;
import com.jetbrains.php.debug.zend.messages.SessionStartNotification;
import com.jetbrains.php.debug.zend.messages.SetProtocolRequest;
import com.jetbrains.php.debug.zend.messages.SetProtocolResponse;
import com.jetbrains.php.debug.zend.messages.ZendDebugInputMessage;
import com.jetbrains.php.debug.zend.messages.ZendDebugOutputMessage;
import com.jetbrains.php.util.PhpUrlUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ZendDebuggerConnection extends PhpDebugConnection<ZendDebugInputMessage, ZendDebugOutputMessage> {
  /**
   * Protocol id taken from the session_start message in init; it stays 0 until then, so
   * getEngineVersion reports 0.0.0 before init runs.
   */
  private int myProtocolVersion;
  /**
   * Assigned only by init; getSessionId, getFilePath and initialize all read it, so init must
   * succeed before any of them is called.
   */
  @NotNull private Configuration myConfiguration;

  /**
   * Session settings taken from the session_start message; parse is the only place that fills the
   * fields.
   */
  public static class Configuration {
    @NotNull private String mySessionId;
    @NotNull private String myFileName;
    private boolean myStartProfiler;
    private boolean myDebugCoverage;

    @NotNull
    public String getSessionId() {
      return mySessionId;
    }

    @NotNull
    public String getFileName() {
      return myFileName;
    }

    public boolean isStartProfiler() {
      return myStartProfiler;
    }

    public boolean isDebugCoverage() {
      return myDebugCoverage;
    }

    @NotNull
    public static Configuration parse(@NotNull String fileName, @NotNull String queryString, @NotNull String modeString) {
      Configuration conf = new Configuration();
      conf.myFileName = fileName;
      Map<String, String> queryParameters = PhpUrlUtil.parseParameters(queryString);
      String sessionId = queryParameters.get("debug_session_id");
      // The session id parameter is required; this check is an assert, so it only stops execution
      // when assertions are enabled.
      assert sessionId != null;
      conf.mySessionId = sessionId;
      Map<String, String> modeParameters = PhpUrlUtil.parseParameters(modeString);
      // If the parsed parameter is not exactly "1", the substring check below still turns
      // profiling on whenever the mode string contains start_profile anywhere, so
      // "start_profile=0" also enables it.
      conf.myStartProfiler = isOptionEnabled(modeParameters, "start_profile");
      //noinspection SimplifiableIfStatement
      if (!conf.myStartProfiler) {
        // fall back to a plain substring check of the whole mode string
        conf.myStartProfiler = modeString.contains("start_profile");
      }
      // Coverage is read from the query string, unlike the profiler flag, and has no substring
      // fallback.
      conf.myDebugCoverage = isOptionEnabled(queryParameters, "debug_coverage");
      return conf;
    }

    /**
     * True only for the exact value "1"; a missing parameter, an empty value, "true" or "01" all
     * give false.
     */
    private static boolean isOptionEnabled(@NotNull Map<String, String> parameters, @NotNull String parameterName) {
      String parameterValue = parameters.get(parameterName);
      return !StringUtil.isEmpty(parameterValue) && "1".equals(parameterValue);
    }
  }

  /**
   * Holds the profiler results as one overall info response, the per-script responses and the call
   * trace.
   */
  public static class ProfilerData {
    @NotNull private final GetProfilerInfoResponse myProfilerInfoResponse;
    private final GetScriptProfilerInfoResponse @NotNull [] myScriptProfilerInfoResponses;
    @NotNull private final GetCallTraceResponse myCallTraceResponses;

    public ProfilerData(@NotNull GetProfilerInfoResponse profilerInfoResponse,
                        GetScriptProfilerInfoResponse @NotNull [] scriptProfilerInfoResponses,
                        @NotNull GetCallTraceResponse callTraceResponses) {
      myProfilerInfoResponse = profilerInfoResponse;
      myScriptProfilerInfoResponses = scriptProfilerInfoResponses;
      myCallTraceResponses = callTraceResponses;
    }

    @NotNull
    public GetProfilerInfoResponse getProfilerInfoResponse() {
      return myProfilerInfoResponse;
    }

    public GetScriptProfilerInfoResponse @NotNull [] getScriptProfilerInfoResponses() {
      return myScriptProfilerInfoResponses;
    }

    @NotNull
    public GetCallTraceResponse getCallTraceResponses() {
      return myCallTraceResponses;
    }

    /**
     * Writes the responses in the order deserialize reads them back: overall info, each script
     * entry, then the call trace. No count is written, so the array must hold exactly as many
     * entries as the scripts listed in the overall info, or a later read falls out of step.
     */
    public void serialize(DataOutputStream out) throws IOException {
      myProfilerInfoResponse.serialize(out);
      for (GetScriptProfilerInfoResponse it : myScriptProfilerInfoResponses) {
        it.serialize(out);
      }
      myCallTraceResponses.serialize(out);
    }

    public static ProfilerData deserialize(DataInputStream inputStream) throws IOException {
      GetProfilerInfoResponse profilerInfoResponse = new GetProfilerInfoResponse();
      profilerInfoResponse.deserialize(inputStream);

      // The number of per-script entries comes from the overall info just read; if it lists 3
      // scripts, the next 3 records are read as script entries before the call trace.
      int length = profilerInfoResponse.getScripts().length;
      GetScriptProfilerInfoResponse[] scriptProfilerInfoResponses = new GetScriptProfilerInfoResponse[length];

      for (int i = 0; i < length; i++) {
        GetScriptProfilerInfoResponse scriptProfilerInfoResponse = new GetScriptProfilerInfoResponse();
        scriptProfilerInfoResponses[i] = (GetScriptProfilerInfoResponse)scriptProfilerInfoResponse.deserialize(inputStream);
      }

      GetCallTraceResponse callTraceResponse = new GetCallTraceResponse();
      callTraceResponse.deserialize(inputStream);

      return new ProfilerData(profilerInfoResponse, scriptProfilerInfoResponses, callTraceResponse);
    }
  }

  /**
   * Wraps the code coverage response so it can be kept on the connection next to the profiler
   * data.
   */
  public static class CodeCoverageData {
    @NotNull private final GetCodeCoverageResponse myCodeCoverageResponse;

    public CodeCoverageData(@NotNull GetCodeCoverageResponse codeCoverageResponse) {
      myCodeCoverageResponse = codeCoverageResponse;
    }

    @NotNull
    public GetCodeCoverageResponse getCodeCoverageResponse() {
      return myCodeCoverageResponse;
    }
  }


  /**
   * Both start as null and change only through the setters, so the getters return null until
   * something sets them.
   */
  @Nullable private ProfilerData myProfilerData = null;
  @Nullable private CodeCoverageData myCodeCoverageData = null;

  public ZendDebuggerConnection(InputStream inputStream, OutputStream outputStream) {
    super(inputStream, outputStream);
  }

  @NotNull
  public Configuration getConfiguration() {
    return myConfiguration;
  }

  @Nullable
  public ProfilerData getProfilerData() {
    return myProfilerData;
  }

  @Nullable
  public CodeCoverageData getCodeCoverageData() {
    return myCodeCoverageData;
  }

  public void setProfilerData(@Nullable ProfilerData profilerData) {
    myProfilerData = profilerData;
  }

  public void setCodeCoverageData(@Nullable CodeCoverageData codeCoverageData) {
    myCodeCoverageData = codeCoverageData;
  }

  /**
   * Reads exactly one message and requires it to be the session start notification. Any other
   * message type aborts with an IOException and leaves the configuration and protocol version
   * unset.
   */
  @Override
  public void init() throws IOException {
    ZendDebugInputMessage message;

    //session_start is the first message sent by the server
    message = myInputReader.read();
    logMessage(message, "<-");

    if (message instanceof SessionStartNotification) {
      SessionStartNotification sessionStartNotification = (SessionStartNotification)message;
      String filename = sessionStartNotification.getFilename();
      String queryString = sessionStartNotification.getQuery();
      String modeString = sessionStartNotification.getMode();
      myProtocolVersion = sessionStartNotification.getProtocolId();

      myConfiguration = Configuration.parse(filename, queryString, modeString);
    }
    else {
      throw new IOException("");
    }
  }

  @Override
  @NotNull
  public String getSessionId() {
    return myConfiguration.getSessionId();
  }

  @Override
  @NotNull
  public String getFilePath() {
    return myConfiguration.getFileName();
  }

  @Nullable
  @Override
  public Version getEngineVersion() {
    // Uses the session's protocol id as the major number with zero minor and patch parts; an id of
    // 5 gives version 5.0.0.
    return new Version(myProtocolVersion, 0, 0);
  }

  @NotNull
  @Override
  public String getEngineName() {
    return ZendDebuggerExtension.INSTANCE.getName();
  }

  /**
   * No PHP version is reported for this engine, so callers always get null.
   */
  @Nullable
  @Override
  public String getPhpVersion() {
    return null;
  }

  /**
   * Delegates to the boolean overload with collectInfo set to false.
   */
  @Override
  public void startDetach(@Nullable String reason) {
    startDetach(false);
  }

  @Override
  protected boolean isDebugSessionActive() {
    return true;
  }

  /**
   * Each call builds a new detacher bound to this connection, passes collectInfo to it and starts
   * it with init.
   */
  public void startDetach(boolean collectInfo) {
    ZendDebuggerConnectionDetacher detacher = new ZendDebuggerConnectionDetacher(this, collectInfo);
    detacher.init();
  }

  @Override
  @NotNull
  protected InputReader<ZendDebugInputMessage> createInputReader(InputStream in) {
    return new MyInputReader(in);
  }

  @Override
  @NotNull
  protected OutputWriter<ZendDebugOutputMessage> createOutputWriter(OutputStream out) {
    return new MyOutputWriter(out);
  }

  /**
   * Sends the expression as a plain eval request. The boolean handler's value goes to evaluated
   * and its error case goes to errorOccurred.
   */
  @Override
  public void evalBoolean(@NotNull final String booleanExpression,
                          @NotNull final String encoding,
                          @NotNull final PhpDebugProcess.BooleanEvaluateCallback callback) {
    send(new EvalRequest(booleanExpression), new ZendDebuggerBooleanEvalResponseHandler() {
      @Override
      public void onEval(boolean value) {
        callback.evaluated(value);
      }

      @Override
      public void onEvalError() {
        callback.errorOccurred();
      }
    });
  }

  /**
   * Follows the same pattern as evalBoolean, but the handler delivers the result as a string.
   */
  @Override
  public void evalString(@NotNull String expression,
                         @NotNull String encoding,
                         @NotNull final PhpDebugProcess.StringEvaluateCallback callback) {
    send(new EvalRequest(expression), new EvalResponseHandler() {
      @Override
      public void onEvalSuccess(@NotNull String result) {
        callback.evaluated(result);
      }

      @Override
      public void onEvalError() {
        callback.errorOccurred();
      }
    });
  }

  /**
   * Asks the server for a protocol version and picks the larger required value when profiling was
   * requested. On success the callback gets initialized(false). On an error response it gets a
   * message that the connection cannot be accepted, together with the required version.
   */
  @Override
  protected void initialize(@NotNull final PhpDebugProcess.InitializeCallback callback, boolean isExternalConnection) {
    Configuration configuration = getConfiguration();
    final int requiredProtocolVersion;
    if (configuration.isStartProfiler()) {
      requiredProtocolVersion = 2006040905;
    }
    else {
      requiredProtocolVersion = 2006040705;
    }

    send(
      new SetProtocolRequest(requiredProtocolVersion),
      new ZendDebuggerResponseHandler<SetProtocolResponse>() {
        @Override
        public void onSuccessResponse(@NotNull SetProtocolResponse message) {
          callback.initialized(false);
        }

        @Override
        public void onErrorResponse(@NotNull SetProtocolResponse message) {
          String protocolVersionString = String.valueOf(requiredProtocolVersion);
          callback.errorOccurred(
            PhpBundle.message("debug.zend.cannot.accept.incoming.connection"),
            PhpBundle.message("debug.zend.required.protocol.version.0.or.higher", protocolVersionString)
          );
        }
      }
    );
  }

  /**
   * Logs a response whose type did not match its handler as an error and does not rethrow it.
   */
  @Override
  protected void handleClassCastException(@NotNull ClassCastException e) {
    LOG.error("Can not handle debugger response due to wrong response type", e);
  }

  /**
   * Turns the raw stream into messages: each read takes one packet and decodes it. A packet that
   * decodes to null ends the read with an IOException, so callers never receive null.
   */
  private static final class MyInputReader implements InputReader<ZendDebugInputMessage> {
    private final DataInputStream myDataInputStream;

    private MyInputReader(InputStream inputStream) {
      myDataInputStream = new DataInputStream(inputStream);
    }

    @Override
    @NotNull
    public ZendDebugInputMessage read() throws IOException {
      ZendDebugInputMessage message = ZendDebugUtil.readMessage(ZendDebugUtil.readPacket(myDataInputStream));
      if (message != null) {
        return message;
      }
      else {
        throw new IOException("Cannot read input message");
      }
    }
  }

  /**
   * Wraps the output stream once, so every message goes through the same DataOutputStream;
   * ZendDebugUtil does the encoding.
   */
  private static final class MyOutputWriter implements OutputWriter<ZendDebugOutputMessage> {
    private final DataOutputStream myDataOutputStream;

    private MyOutputWriter(OutputStream outputStream) {
      myDataOutputStream = new DataOutputStream(outputStream);
    }

    @Override
    public void write(ZendDebugOutputMessage message) throws IOException {
      ZendDebugUtil.writeMessage(myDataOutputStream, message);
    }
  }
}
