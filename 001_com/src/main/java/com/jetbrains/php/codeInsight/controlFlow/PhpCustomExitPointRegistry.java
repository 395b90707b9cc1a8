/*
 * Supplies the control flow for a scope holder, rebuilt so that calls to custom exit-point
 * functions are modelled. Calls indexed as always-throwing become throw instructions routed to the
 * current catch targets and finally host. Calls indexed as never-throwing become a dedicated call
 * instruction. Custom no-return calls are processed normally and then interrupt the flow. The
 * rebuilt flow is cached on the holder. Only holders whose scope is a PhpScopeImpl get a rebuilt
 * flow; others get their own unchanged flow.
 */
package com.jetbrains.php.codeInsight.controlFlow;

import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.jetbrains.php.codeInsight.PhpScope;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.PhpScopeImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpCallInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpFinallyHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpNeverThrowsCallInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpThrowInterruptionInstruction;
import com.jetbrains.php.lang.psi.PhpNoReturnProvider;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpCustomFunctionPredicateIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionAlwaysThrowsIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionNeverThrowsIndex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCustomExitPointRegistry {
  public static PhpControlFlow getControlFlow(@NotNull PhpScopeHolder scopeHolder) {
    // The cached flow depends on PsiModificationTracker.MODIFICATION_COUNT, so any PSI change
    // discards it and the next call builds it again.
    return CachedValuesManager.getCachedValue(
           scopeHolder,
           () -> CachedValueProvider.Result.createSingleDependency(
           getControlFlowWithExitPointsInternal(scopeHolder),
           PsiModificationTracker.MODIFICATION_COUNT));
  }

  @NotNull
  private static PhpControlFlow getControlFlowWithExitPointsInternal(@NotNull PhpScopeHolder scopeHolder) {
    PhpControlFlow originalFlow = scopeHolder.getControlFlow();
    PhpScope scope = scopeHolder.getScope();
    // Other scope implementations keep the holder's own flow, without custom exit points.
    if (scope instanceof PhpScopeImpl) {
      return new PhpControlFlowBuilderWithExitPoints(scopeHolder).build();
    }

    return originalFlow;
  }

  /**
   * Overrides only call processing; every other construct is built by the base builder.
   */
  private static final class PhpControlFlowBuilderWithExitPoints extends PhpControlFlowBuilder {
    private PhpControlFlowBuilderWithExitPoints(@NotNull PhpScopeHolder scopeHolder) {
      super(scopeHolder);
    }

    @Override
    protected void processCall(@NotNull FunctionReference reference) {
      // The always-throws check runs first, so it takes precedence over both the no-return and the
      // never-throws handling.
      if (PhpCustomFunctionPredicateIndex.matchesHierarchyAware(reference, PhpFunctionAlwaysThrowsIndex.class)) {
        // Captures a copy of the catch targets and the finally host current at this point of the
        // build, so the throw is routed to the enclosing handlers.
        PhpAlwaysThrowInstructionImpl proxy = new PhpAlwaysThrowInstructionImpl(reference, getCatchMatchingListCopy(), getTopFinallyBlockInstruction());
        addThrowInstruction(reference, null, proxy);
      }
      else {
        // Computed once and used both to rule out the never-throws case and to decide whether to
        // interrupt after the call.
        boolean customNoReturn = PhpNoReturnProvider.customNoReturn(reference);
        // A call that is a custom no-return and is also indexed as never-throwing does not take
        // this branch; it is processed normally and then interrupted.
        if (!customNoReturn && PhpCustomFunctionPredicateIndex.matchesHierarchyAware(reference, PhpFunctionNeverThrowsIndex.class)) {
          addInstruction(new PhpNeverThrowsCallInstructionImpl(reference));
        }
        else {
          // The normal call instructions are added before the interruption, so the call itself
          // still appears in the flow.
          super.processCall(reference);
          if (customNoReturn) {
            interrupt();
            interruptFlow();
          }
        }
      }
    }
  }

  /**
   * A call instruction that also implements PhpThrowInterruptionInstruction, giving the
   * always-throwing call both roles in the flow.
   */
  private static class PhpAlwaysThrowInstructionImpl extends PhpCallInstructionImpl implements PhpThrowInterruptionInstruction {
    private PhpAlwaysThrowInstructionImpl(@NotNull FunctionReference reference, @NotNull List<PhpHostInstruction> catchTargets,
                                          @Nullable PhpFinallyHostInstruction finallyHostInstruction) {
      super(reference, catchTargets, finallyHostInstruction);
    }
  }
}
