/*
 * Caches the control-flow graph of a scope holder behind a soft reference. getControlFlow rebuilds
 * the graph whenever it was never built, was cleared, or was collected by the garbage collector.
 * The class also holds a namespace name that clear resets to the NOT_INITIALIZED sentinel.
 */
package com.jetbrains.php.codeInsight;

import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder;

import java.lang.ref.SoftReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpScopeImpl implements PhpScope {
  @NotNull
  private final PhpScopeHolder myScopeHolder;

  @Nullable
  private SoftReference<PhpControlFlow> myControlFlowRef;
  /**
   * Sentinel meaning the namespace name has not been computed yet.
   */
  public static final String NOT_INITIALIZED = "$ NOT INITIALISED $";
  public String namespaceName = NOT_INITIALIZED;

  public PhpScopeImpl(@NotNull PhpScopeHolder scopeHolder) {
    this.myScopeHolder = scopeHolder;
  }

  @Override
  @NotNull
  public PhpControlFlow getControlFlow() {
    PhpControlFlow controlFlow = com.intellij.reference.SoftReference.dereference(myControlFlowRef);
    if (controlFlow == null) {
      controlFlow = new PhpControlFlowBuilder(myScopeHolder).build();
      myControlFlowRef = new SoftReference<>(controlFlow);
    }
    return controlFlow;
  }

  @Override
  public void clear() {
    if (myControlFlowRef != null) {
      // Clearing the reference makes the next getControlFlow call build the graph again.
      myControlFlowRef.clear();
    }
    namespaceName = NOT_INITIALIZED;
  }
}
