/*
 * Drives the last stage of a Zend Debugger connection through a chain of asynchronous requests,
 * each one started from the previous response handler. In plain mode it registers handlers that
 * let each file in, resume at each ready notice and close at script end, then it sends
 * StartRequest. In collecting mode it fetches coverage if the configuration asked for it, then the
 * profiler summary, each file's profiler data and the call trace, storing the results on the
 * connection. Every path, whether a request succeeds or fails, ends in close().
 */
package com.jetbrains.php.debug.zend.connection;

import com.jetbrains.php.debug.connection.PhpDebugConnectionDetacher;
import com.jetbrains.php.debug.zend.handlers.ZendDebuggerResponseHandler;
import com.jetbrains.php.debug.zend.messages.ContinueProcessFileNotification;
import com.jetbrains.php.debug.zend.messages.GetCallTraceRequest;
import com.jetbrains.php.debug.zend.messages.GetCallTraceResponse;
import com.jetbrains.php.debug.zend.messages.GetCodeCoverageRequest;
import com.jetbrains.php.debug.zend.messages.GetCodeCoverageResponse;
import com.jetbrains.php.debug.zend.messages.GetProfilerInfoRequest;
import com.jetbrains.php.debug.zend.messages.GetProfilerInfoResponse;
import com.jetbrains.php.debug.zend.messages.GetScriptProfilerInfoRequest;
import com.jetbrains.php.debug.zend.messages.GetScriptProfilerInfoResponse;
import com.jetbrains.php.debug.zend.messages.GoRequest;
import com.jetbrains.php.debug.zend.messages.ReadyNotification;
import com.jetbrains.php.debug.zend.messages.ScriptEndNotification;
import com.jetbrains.php.debug.zend.messages.SessionCloseNotification;
import com.jetbrains.php.debug.zend.messages.StartProcessFileNotification;
import com.jetbrains.php.debug.zend.messages.StartRequest;

import org.jetbrains.annotations.NotNull;

/**
 * Ends the IDE's part in a connection. Without collecting, the script is started and let run to its end
 * (every stop resumed, every file let in), then the session is closed. With collecting (the script has
 * ended), the coverage and profiler figures the connection was started for are fetched first and kept on
 * the connection.
 */
public class ZendDebuggerConnectionDetacher extends PhpDebugConnectionDetacher<ZendDebuggerConnection> {
  /**
   * Fixed at construction, it decides both which handlers are registered and what start sends.
   */
  private final boolean myCollectInfo;

  public ZendDebuggerConnectionDetacher(@NotNull ZendDebuggerConnection connection, boolean collectInfo) {
    super(connection);
    myCollectInfo = collectInfo;
  }

  @Override
  protected void registerHandlers() {
    if (myCollectInfo) {
      // Collecting mode adds no handlers; only request/response exchanges follow.
      return;
    }
    ZendDebuggerConnection connection = getConnection();
    connection.registerClassHandler(StartProcessFileNotification.class, message -> connection.send(new ContinueProcessFileNotification()));
    // Each ready notice is answered with a GoRequest and no response handler, so the script runs
    // on past every stop.
    connection.registerClassHandler(ReadyNotification.class, message -> connection.send(new GoRequest(), null));
    connection.registerClassHandler(ScriptEndNotification.class, message -> close());
  }

  @Override
  protected void start() {
    if (myCollectInfo) {
      collectCoverage();
    }
    else {
      // Starts the script; the handlers above carry it to its end and close the session.
      getConnection().send(new StartRequest(), null);
    }
  }

  private void collectCoverage() {
    // When the configuration did not ask for coverage, it is skipped and the chain goes on to
    // profiler data.
    if (!getConnection().getConfiguration().isDebugCoverage()) {
      collectProfilerData();
      return;
    }
    getConnection().send(new GetCodeCoverageRequest(), new ZendDebuggerResponseHandler<GetCodeCoverageResponse>() {
      @Override
      public void onSuccessResponse(@NotNull GetCodeCoverageResponse message) {
        getConnection().setCodeCoverageData(new ZendDebuggerConnection.CodeCoverageData(message));
        collectProfilerData();
      }

      @Override
      public void onErrorResponse(@NotNull GetCodeCoverageResponse message) {
        super.onErrorResponse(message);
        // A failed coverage request does not stop the chain; profiler data is still collected, and
        // no coverage data is set.
        collectProfilerData();
      }
    });
  }

  private void collectProfilerData() {
    if (!getConnection().getConfiguration().isStartProfiler()) {
      close();
      return;
    }
    getConnection().send(new GetProfilerInfoRequest(), new ZendDebuggerResponseHandler<GetProfilerInfoResponse>() {
      @Override
      public void onSuccessResponse(@NotNull GetProfilerInfoResponse message) {
        // The result array is sized to the number of scripts in the summary and filled by index.
        // With 3 scripts, requests go out for index 0, then 1, then 2, and then for the call
        // trace.
        collectScriptProfilerInfo(message, new GetScriptProfilerInfoResponse[message.getScripts().length], 0);
      }

      @Override
      public void onErrorResponse(@NotNull GetProfilerInfoResponse message) {
        super.onErrorResponse(message);
        close();
      }
    });
  }

  /**
   * Fetches the figures of the profiled files one after another, in the order the summary lists them, then
   * the call trace.
   */
  private void collectScriptProfilerInfo(@NotNull GetProfilerInfoResponse profilerInfo,
                                         GetScriptProfilerInfoResponse @NotNull [] scriptInfos,
                                         int index) {
    // Reaching the array's length means every slot has been filled. With zero scripts this happens
    // at once, and the call trace is requested directly.
    if (index == scriptInfos.length) {
      collectCallTrace(profilerInfo, scriptInfos);
      return;
    }
    int scriptId = profilerInfo.getScripts()[index].getId();
    getConnection().send(new GetScriptProfilerInfoRequest(scriptId), new ZendDebuggerResponseHandler<GetScriptProfilerInfoResponse>() {
      @Override
      public void onSuccessResponse(@NotNull GetScriptProfilerInfoResponse message) {
        scriptInfos[index] = message;
        collectScriptProfilerInfo(profilerInfo, scriptInfos, index + 1);
      }

      @Override
      public void onErrorResponse(@NotNull GetScriptProfilerInfoResponse message) {
        super.onErrorResponse(message);
        // One failed file ends the chain without storing any profiler data, even for the files
        // already fetched.
        close();
      }
    });
  }

  private void collectCallTrace(@NotNull GetProfilerInfoResponse profilerInfo, GetScriptProfilerInfoResponse @NotNull [] scriptInfos) {
    getConnection().send(new GetCallTraceRequest(), new ZendDebuggerResponseHandler<GetCallTraceResponse>() {
      @Override
      public void onSuccessResponse(@NotNull GetCallTraceResponse message) {
        // Profiler data is stored only once the summary, every file entry and the call trace have
        // all arrived.
        getConnection().setProfilerData(new ZendDebuggerConnection.ProfilerData(profilerInfo, scriptInfos, message));
        close();
      }

      @Override
      public void onErrorResponse(@NotNull GetCallTraceResponse message) {
        super.onErrorResponse(message);
        close();
      }
    });
  }

  /**
   * The debugger closes the connection once the session is closed, which ends the connection's reading.
   */
  private void close() {
    getConnection().send(new SessionCloseNotification());
  }
}
