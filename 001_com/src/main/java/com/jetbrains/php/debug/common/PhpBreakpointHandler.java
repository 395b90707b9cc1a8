/*
 * Tracks every breakpoint the session was given in one set and, separately, the engine id of each
 * one the engine accepted; a breakpoint counts as sent once it has an id. A breakpoint is sent at
 * once only while the process is connected. Otherwise registerAllUnregisterBreakpoints sends it
 * later, along with every other enabled breakpoint that still lacks an id. Ids arrive through the
 * register callback, are dropped on unregister or refresh, and findBreakpointById maps them back
 * to breakpoints.
 */
package com.jetbrains.php.debug.common;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;
import com.intellij.xdebugger.breakpoints.XBreakpointType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the breakpoints of one type that the session knows and the id the engine gave each one it
 * registered. Breakpoints added before the engine is connected, or while it was away, are sent by
 * registerAllUnregisterBreakpoints; refresh forgets the ids of a lost connection.
 */
public abstract class PhpBreakpointHandler<P extends PhpDebugProcess, B extends XBreakpoint<?>> extends XBreakpointHandler<B> {
  private static final Logger LOG = Logger.getInstance(PhpBreakpointHandler.class);

  protected final P myProcess;
  /**
   * Guarded by locking on itself; the linked order makes scans over getBreakpoints meet
   * breakpoints in the order they were added.
   */
  private final Set<B> myBreakpoints = new LinkedHashSet<>();
  /**
   * Read and written without a lock, including from the register callback; a breakpoint whose
   * registration failed or is still pending has no entry.
   */
  private final Map<B, String> myIds = new ConcurrentHashMap<>();

  protected PhpBreakpointHandler(@NotNull P process, @NotNull Class<? extends XBreakpointType<B, ?>> breakpointTypeClass) {
    super(breakpointTypeClass);
    myProcess = process;
  }

  @Override
  public void registerBreakpoint(@NotNull B breakpoint) {
    synchronized (myBreakpoints) {
      myBreakpoints.add(breakpoint);
    }
    // While disconnected the breakpoint is only remembered, and registerAllUnregisterBreakpoints
    // sends it later.
    if (myProcess.isConnected()) {
      register(breakpoint);
    }
  }

  @Override
  public void unregisterBreakpoint(@NotNull B breakpoint, boolean temporary) {
    synchronized (myBreakpoints) {
      myBreakpoints.remove(breakpoint);
    }
    // The engine is told only if it had accepted the breakpoint; a failed removal is just logged.
    String id = myIds.remove(breakpoint);
    if (id != null) {
      myProcess.unregisterBreakpoint(id, new PhpDebugProcess.UnregisterBreakpointCallback() {
        @Override
        public void unregistered() {
        }

        @Override
        public void errorOccurred(@Nullable String errorMessage) {
          LOG.info("Cannot remove breakpoint " + id + ": " + errorMessage);
        }
      });
    }
  }

  public void registerAllUnregisterBreakpoints() {
    for (B breakpoint : getBreakpoints()) {
      // Skips disabled breakpoints and those already holding an id, so a repeated call retries
      // only the ones that failed before.
      if (breakpoint.isEnabled() && !myIds.containsKey(breakpoint)) {
        register(breakpoint);
      }
    }
  }

  public void refresh() {
    // Breakpoints are kept; with no ids left, the next registerAllUnregisterBreakpoints resends
    // every enabled one.
    myIds.clear();
  }

  @NotNull
  protected List<B> getBreakpoints() {
    synchronized (myBreakpoints) {
      // A copy, so callers can iterate without holding the lock while breakpoints are added or
      // removed.
      return new ArrayList<>(myBreakpoints);
    }
  }

  @Nullable
  public B findBreakpointById(@NotNull String breakpointId) {
    for (Map.Entry<B, String> entry : myIds.entrySet()) {
      if (breakpointId.equals(entry.getValue())) return entry.getKey();
    }
    return null;
  }

  private void register(@NotNull B breakpoint) {
    doRegister(breakpoint, new PhpDebugProcess.RegisterBreakpointCallback() {
      @Override
      public void registered(@NotNull String breakpointId) {
        // Only success stores an id; on error the breakpoint stays without one and is retried by
        // the next registerAllUnregisterBreakpoints.
        myIds.put(breakpoint, breakpointId);
      }

      @Override
      public void errorOccurred(@Nullable String errorMessage) {
        LOG.info("Cannot set breakpoint: " + errorMessage);
      }
    });
  }

  /**
   * Sends the breakpoint to the engine; the callback gets the id it was given.
   */
  protected abstract void doRegister(@NotNull B breakpoint, @NotNull PhpDebugProcess.RegisterBreakpointCallback callback);
}
