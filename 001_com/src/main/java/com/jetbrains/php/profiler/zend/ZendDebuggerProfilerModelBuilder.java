package com.jetbrains.php.profiler.zend;

import com.jetbrains.php.debug.zend.connection.ZendDebuggerConnection;
import com.jetbrains.php.debug.zend.messages.GetCallTraceResponse;
import com.jetbrains.php.debug.zend.messages.GetProfilerInfoResponse;
import com.jetbrains.php.debug.zend.messages.GetScriptProfilerInfoResponse;
import com.jetbrains.php.profiler.ProfilerUtil;
import com.jetbrains.php.profiler.model.ProfilerModel;
import com.jetbrains.php.profiler.model.impl.CallableImpl;
import com.jetbrains.php.profiler.model.impl.ProfilerSourcePositionData;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the call graph of a Zend Debugger profiler run. Each function the files' figures name becomes a
 * callable placed at its file and line; the call trace, replayed in order with its depths, gives each
 * call's caller and time (microseconds), and a call's own time is its time less that of the calls made
 * inside it.
 */
public class ZendDebuggerProfilerModelBuilder {
  private final ZendDebuggerConnection.ProfilerData myProfilerData;
  private final Map<String, CallableImpl> myCallables = new HashMap<>();

  public ZendDebuggerProfilerModelBuilder(@NotNull ZendDebuggerConnection.ProfilerData profilerData) {
    myProfilerData = profilerData;
  }

  @NotNull
  public ProfilerModel build() {
    ZendProfilerModel model = new ZendProfilerModel();
    GetProfilerInfoResponse.Script[] scripts = myProfilerData.getProfilerInfoResponse().getScripts();
    GetScriptProfilerInfoResponse[] scriptInfos = myProfilerData.getScriptProfilerInfoResponses();
    // Scripts and their figures are paired by index; extra entries on either side are ignored.
    for (int i = 0; i < scripts.length && i < scriptInfos.length; i++) {
      for (GetScriptProfilerInfoResponse.FunctionInfo info : scriptInfos[i].getFunctionInfos()) {
        ProfilerSourcePositionData position =
          ProfilerSourcePositionData.createSourcePosition(scripts[i].getFilePath(), Math.max(info.getLineNumber() - 1, 0));
        // A name found in several files keeps the first file's position.
        myCallables.putIfAbsent(info.getFunctionName(), ProfilerUtil.createCallable(info.getFunctionName(), CallableImpl.INTERNER, position));
      }
    }

    // the calls still open at each depth, innermost last
    Deque<OpenCall> open = new ArrayDeque<>();
    for (GetCallTraceResponse.Call call : myProfilerData.getCallTraceResponses().getCalls()) {
      // A call closes every open call at its own depth or deeper. For depths 1, 2, 3, 2, the last
      // call closes the 3 and the first 2.
      while (!open.isEmpty() && open.peekLast().myDepth >= call.depth()) {
        close(model, open.pollLast());
      }
      CallableImpl callee = getCallable(call.functionName());
      model.getCallables().add(callee);
      // Seconds to rounded microseconds: 0.0015 s gives 1500.
      long time = Math.round(call.timeS() * 1_000_000);
      OpenCall caller = open.peekLast();
      // Top-level calls have no caller and are recorded with null.
      model.addCall(caller != null ? caller.myCallable : null, callee, time);
      if (caller != null) {
        // The caller's children time adds up inclusive times, which close later subtracts from its
        // own time.
        caller.myChildrenTime += time;
      }
      open.addLast(new OpenCall(callee, call.depth(), time));
    }
    // Calls still open at the end of the trace are closed innermost first.
    while (!open.isEmpty()) {
      close(model, open.pollLast());
    }
    return model;
  }

  private static void close(@NotNull ZendProfilerModel model, @NotNull OpenCall call) {
    // Clamped at 0 when rounding makes the children's times exceed the call's: 100 with children
    // summing to 103 gives 0.
    model.addCallee(call.myCallable, Math.max(call.myTime - call.myChildrenTime, 0));
  }

  /**
   * A function the files' figures do not name (an internal one) gets a callable without a position.
   */
  @NotNull
  private CallableImpl getCallable(@NotNull String functionName) {
    return myCallables.computeIfAbsent(functionName, name -> ProfilerUtil.createCallable(name, CallableImpl.INTERNER, null));
  }

  private static final class OpenCall {
    private final CallableImpl myCallable;
    private final int myDepth;
    private final long myTime;
    private long myChildrenTime;

    private OpenCall(@NotNull CallableImpl callable, int depth, long time) {
      myCallable = callable;
      myDepth = depth;
      myTime = time;
    }
  }
}
