package com.jetbrains.php.profiler.xdebug.model2;

import com.intellij.openapi.util.NlsSafe;
import com.jetbrains.php.profiler.model.impl.ProfilerSourcePositionData;
import com.jetbrains.php.profiler.xdebug.model2.storage.XModelStorage;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A function, method, include or script body ("{main}") that ran, as the snapshot names it, with the place it stands;
 * callables with the same name and place are one.
 */
public final class XCallable {
  /** The synthetic callable above all the snapshot's scripts. */
  public static final XCallable CALLABLE_ROOT = new XCallable("All scripts", ProfilerSourcePositionData.createSourcePosition("", 0));
  /** Stands for a call whose record is missing from the snapshot. */
  public static final XCallable UNKNOWN = new XCallable("UNKNOWN", ProfilerSourcePositionData.createSourcePosition("", 0));

  /**
   * The name and the position together make the callable's identity, in both equals and hashCode.
   */
  public final @NotNull @NlsSafe String myFunctionName;
  public final @NotNull ProfilerSourcePositionData mySourcePosition;

  /**
   * Private, so callables come only from createCallable or the two constants. Those two share the
   * same empty position and differ only by name.
   */
  private XCallable(@NotNull String functionName, @NotNull ProfilerSourcePositionData sourcePosition) {
    myFunctionName = functionName;
    mySourcePosition = sourcePosition;
  }

  /** The storage's one instance for this name and place. */
  public static @NotNull XCallable createCallable(@NotNull XModelStorage storage,
                                                  @NotNull ProfilerSourcePositionData sourcePosition,
                                                  @NotNull String functionName) {
    // The new object serves only as a key: callers get whatever instance the storage returns for
    // an equal one.
    return storage.createOrGet(new XCallable(functionName, sourcePosition));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof XCallable other)) return false;
    return myFunctionName.equals(other.myFunctionName) && mySourcePosition.equals(other.mySourcePosition);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares.
    return Objects.hash(myFunctionName, mySourcePosition);
  }

  @Override
  public String toString() {
    return myFunctionName + " (" + mySourcePosition + ")";
  }
}
