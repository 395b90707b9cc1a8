/*
 * Adds to the base handler a map from the engine's breakpoint id to the position the engine
 * resolved that breakpoint to, so a stop in a remote file can be traced back to an id. doRegister
 * turns each breakpoint's local file into a remote path through the process's path mapper before
 * sending it, and findBreakpoint matches stops against local source positions. refresh drops both
 * the ids and the resolved positions, since both belong to the lost connection.
 */
package com.jetbrains.php.debug.common;

import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpBreakpointPosition;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Line breakpoints: each is sent for the remote file its local file maps to, with its condition when
 * the engine can check it. The engine may resolve a breakpoint to another line; that line is kept by
 * the breakpoint's id.
 */
public class PhpLineBreakpointHandler<P extends PhpDebugProcess> extends PhpBreakpointHandler<P, XLineBreakpoint<XBreakpointProperties>> {
  /**
   * Filled by registerResolvedBreakpoint and keyed by the engine's id; each position keeps a
   * 0-based line and the remote file as a URL.
   */
  private final Map<String, DbgpBreakpointPosition.DbgpLineBreakpointPosition> myResolvedPositions = new ConcurrentHashMap<>();

  public PhpLineBreakpointHandler(@NotNull P process) {
    super(process, PhpLineBreakpointType.class);
  }

  /**
   * Only narrows the return type to line breakpoints; the lookup is the base scan over ids.
   */
  @Override
  public @Nullable XLineBreakpoint<XBreakpointProperties> findBreakpointById(@NotNull String breakpointId) {
    return super.findBreakpointById(breakpointId);
  }

  @Override
  protected void doRegister(@NotNull XLineBreakpoint<XBreakpointProperties> breakpoint,
                            @NotNull PhpDebugProcess.RegisterBreakpointCallback callback) {
    PhpPathMapper mapper = myProcess.getPathMapper();
    XSourcePosition position = breakpoint.getSourcePosition();
    // Both a path mapper and a source position are needed; if either is missing, or the mapper
    // cannot map the file, the path is null.
    String remoteFilePath = mapper != null && position != null ? mapper.getRemoteFilePath(position.getFile()) : null;
    if (remoteFilePath == null) {
      // Reported through the callback, so the base handler logs it and stores no id, and the next
      // registerAllUnregisterBreakpoints tries the breakpoint again.
      callback.errorOccurred("no remote path for " + breakpoint.getFileUrl());
      return;
    }
    XExpression condition = breakpoint.getConditionExpression();
    // When the process cannot check this breakpoint's condition, the breakpoint is still sent,
    // with a null condition in place of its expression.
    String conditionText = condition != null && myProcess.isConditionalBreakpointSupported(breakpoint) ? condition.getExpression() : null;
    myProcess.registerBreakpoint(remoteFilePath, breakpoint.getLine(), conditionText, callback);
  }

  @Override
  public void refresh() {
    super.refresh();
    // Resolved positions are keyed by ids of the lost connection, so they are dropped together
    // with them.
    myResolvedPositions.clear();
  }

  /**
   * The enabled breakpoint on the line of the position.
   */
  @Nullable
  public XLineBreakpoint<XBreakpointProperties> findBreakpoint(@NotNull XSourcePosition position) {
    for (XLineBreakpoint<XBreakpointProperties> breakpoint : getBreakpoints()) {
      XSourcePosition breakpointPosition = breakpoint.getSourcePosition();
      // Disabled breakpoints are skipped; among matches, the breakpoint added first wins.
      if (breakpoint.isEnabled() && breakpointPosition != null && breakpointPosition.getLine() == position.getLine() &&
          Objects.equals(breakpointPosition.getFile(), position.getFile())) {
        return breakpoint;
      }
    }
    return null;
  }

  public void registerResolvedBreakpoint(@NotNull String breakpointId, @NotNull DbgpBreakpointPosition.DbgpLineBreakpointPosition position) {
    myResolvedPositions.put(breakpointId, position);
  }

  /**
   * The id of the breakpoint the engine resolved to this line (1-based) of the remote file.
   */
  @Nullable
  public String findResolvedBreakpoint(@NotNull String remoteFilePath, int line) {
    for (Map.Entry<String, DbgpBreakpointPosition.DbgpLineBreakpointPosition> entry : myResolvedPositions.entrySet()) {
      DbgpBreakpointPosition.DbgpLineBreakpointPosition position = entry.getValue();
      if (position.getLine() + 1 == line && remoteFilePath.equals(PhpPathMapper.urlToPath(position.getFileUrl()))) {
        return entry.getKey();
      }
    }
    return null;
  }
}
