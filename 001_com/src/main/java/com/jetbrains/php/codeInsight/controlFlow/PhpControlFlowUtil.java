/*
 * Answers control-flow questions for PHP code by walking the instruction graph that each scope
 * holder builds. processSuccessors and processPredecessors are breadth-first worklist walks: they
 * mark instruction numbers in a BitSet, dispatch each instruction to a PhpInstructionProcessor
 * through process, and queue neighbours while the processor keeps returning true; a halt request
 * or more than 200000 steps ends the walk. Predecessor walks pick neighbours through an
 * AppendPredecessorsStrategy, which can drop back edges or a loop-skipping edge when
 * alwaysNonEmptyArray proves the looped array has elements. The non-emptiness, reference-access,
 * reachability and following-access queries are built on these walks, and two of them memoize per
 * instruction through PhpControlFlowCacheUtil. processFlow, processFile and the nested processors
 * instead scan flows linearly in array order.
 */
package com.jetbrains.php.codeInsight.controlFlow;

import com.intellij.openapi.diagnostic.ControlFlowException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.IntRef;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpClassDeclarationInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpFunctionDeclarationInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpFinallyHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpFirstClassCallableInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpForLoopHostInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpLoopHostInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpThrowInterruptionInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpInstructionExplicitStopListener;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableInferredTypeAnalyzerProcessor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpControlFlowUtil {
  /**
   * Used only by processFile, to warn about unexpected failures while walking a file's flows.
   */
  private final static Logger LOG = Logger.getInstance(PhpControlFlowUtil.class);

  /**
   * Cache key for alwaysNonEmptyArray results; the map value type pairs a variable name with its
   * computed answer.
   */
  private static final Key<Map<String, Boolean>> ALWAYS_NON_EMPTY_ARRAY = Key.create("php.array.always.non.empty");
  /**
   * Cache key for hasPredecessorWithRefAccess results, keyed the same way by variable name.
   */
  private static final Key<Map<String, Boolean>> HAS_REF_ACCESS = Key.create("php.has.ref.access");

  private PhpControlFlowUtil() {
  }

  /**
   * Checks if we can prove that array is not empty just by analyzing control flow
   */
  public static boolean alwaysNonEmptyArray(final PhpInstruction instruction, final String arrayName) {
    // Cheap pre-filter before any graph walk. The backward walk below only visits instructions
    // numbered below the start, so a proving write must have a lower number. For example, if $a
    // gets a non-empty value at instructions 5 and 12, a query at instruction 10 proceeds because
    // 10 >= 5, while a query at 3 returns false at once. A null scope holder yields an empty map,
    // so the answer is false.
    final PhpScopeHolder holder = PhpPsiUtil.getScopeHolder(instruction.getAnchor());
    if (!ContainerUtil.exists(getPotentialNonEmptyVariableNames(holder).get(arrayName), number -> instruction.num() >= number)) {
      return false;
    }
    // Each backward path stops at its first access that decides the question. alwaysNonEmpty
    // records that some path proved an element exists, and ambiguity records that some path did
    // not. Only the combination of the two gives the answer.
    final Ref<Boolean> alwaysNonEmpty = new Ref<>(Boolean.FALSE);
    final Ref<Boolean> ambiguity = new Ref<>(Boolean.FALSE);
    // Uses the strategy that never visits instructions numbered at or above the start and keeps
    // loop-skipping edges unchecked. Checking those edges would call back into this method from
    // inside its own walk.
    processPredecessors(instruction, false, IGNORE_INITIAL_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY_WITHOUT_CHECKS, new PhpInstructionProcessor() {
      @Override
      public boolean processInstruction(PhpInstruction instruction) {
        // A result cached at a predecessor already covers every path behind it, so that branch
        // ends with the cached value instead of walking further back.
        final Boolean previouslyComputedResult =
          PhpControlFlowCacheUtil.tryFetchPreviouslyComputedResultFromCache(instruction, arrayName, ALWAYS_NON_EMPTY_ARRAY);
        if (previouslyComputedResult != null) {
          alwaysNonEmpty.set(previouslyComputedResult);
          return false;
        }
        return super.processInstruction(instruction);
      }

      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (!super.processAccessVariableInstruction(instruction)) return false;
        if (!PhpLangUtil.equalsVariableNames(instruction.getVariableName(), arrayName)) return true;

        final PhpAccessInstruction.Access access = instruction.getAccess();
        // A read-or-read-ref access may change the array through the reference, so this path
        // cannot prove anything and is marked ambiguous.
        if (access instanceof PhpAccessInstruction.ReadOrReadRefAccess) {
          ambiguity.set(Boolean.TRUE);
          return false;
        }

        // A plain write decides the path. Assigning a non-empty literal (or a + sum with one)
        // proves it; assigning anything else, such as $a = $b or $a = [], leaves it undecided.
        if (access.isWrite()) {
          if (nonEmptyElement(((PhpAccessVariableInstructionImpl)instruction).getAssignedValue())) {
            alwaysNonEmpty.set(Boolean.TRUE);
          }
          else {
            ambiguity.set(Boolean.TRUE);
          }
          return false;
        }

        // Other accesses to the name leave its contents unchanged, so the walk continues past
        // them.
        return true;
      }

      @Override
      public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
        if (!super.processArrayAccessInstruction(instruction)) return false;
        // Writing through an element of the array, such as $a[] = 1 or $a['k'] = 2, leaves at
        // least one element, so the path is proven and stops here.
        if (PhpLangUtil.equalsVariableNames(PhpVariableInferredTypeAnalyzerProcessor.getBaseVariableName(instruction), arrayName)) {
          if (instruction.getAccess().isWrite()) {
            alwaysNonEmpty.set(Boolean.TRUE);
            return false;
          }
        }
        return true;
      }

      @Override
      public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
        // Reaching the entry point means some path got there without passing a proving write, so
        // one such path is enough to make the result false.
        ambiguity.set(Boolean.TRUE);
        return false;
      }
    });
    // For example, if one branch assigns [1] and another branch reaches the entry point,
    // alwaysNonEmpty and ambiguity are both true, and the result is false.
    boolean res = !ambiguity.get() && alwaysNonEmpty.get();

    // Only PhpInstructionImpl instances get their result stored; results for other instruction
    // implementations are recomputed on every call.
    if (instruction instanceof PhpInstructionImpl) {
      PhpControlFlowCacheUtil.updateCache(instruction, arrayName, res, ALWAYS_NON_EMPTY_ARRAY);
    }
    return res;
  }

  private static MultiMap<CharSequence, Integer> getPotentialNonEmptyVariableNames(@Nullable PhpScopeHolder holder) {
    // The map is cached on the holder and invalidated with it (see the dependency at the end of
    // doGetPotentialNonEmptyVariableNames), so every query in one scope shares a single scan.
    return holder == null ? MultiMap.empty() : CachedValuesManager.getCachedValue(
      holder, () -> doGetPotentialNonEmptyVariableNames(holder));
  }

  private static @NotNull CachedValueProvider.Result<MultiMap<CharSequence, Integer>> doGetPotentialNonEmptyVariableNames(
    @NotNull PhpScopeHolder holder
  ) {
    // Makes one linear pass over the whole flow, ignoring edges, and records for each name every
    // instruction number that might make it non-empty. This gives a superset of the writes that
    // alwaysNonEmptyArray can accept, used only for its pre-filter.
    MultiMap<CharSequence, Integer> potentialNonEmptyVariableNames = MultiMap.create();
    processFlow(holder.getControlFlow(), new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (nonEmptyElement(((PhpAccessVariableInstructionImpl)instruction).getAssignedValue())) {
          potentialNonEmptyVariableNames.putValue(instruction.getVariableName(), instruction.num());
        }
        return super.processAccessVariableInstruction(instruction);
      }

      @Override
      public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
        CharSequence name = PhpVariableInferredTypeAnalyzerProcessor.getBaseVariableName(instruction);
        // Every element write is recorded whatever its value, matching alwaysNonEmptyArray, which
        // accepts any element write as proof.
        if (instruction.getAccess().isWrite()) {
          potentialNonEmptyVariableNames.putValue(name, instruction.num());
        }
        return super.processArrayAccessInstruction(instruction);
      }
    });
    return CachedValueProvider.Result.create(potentialNonEmptyVariableNames, holder);
  }

  private static boolean nonEmptyElement(@Nullable PsiElement value) {
    // For a + b the result is non-empty when either operand is. This is checked recursively, so []
    // + [1] gives true while [] + $x gives false.
    if (value instanceof BinaryExpression && ((BinaryExpression)value).getOperationType() == PhpTokenTypes.opPLUS) {
      return nonEmptyElement(((BinaryExpression)value).getLeftOperand()) || nonEmptyElement(((BinaryExpression)value).getRightOperand());
    }
    // Any array literal with at least one child counts; limit(1) stops after the first child
    // instead of collecting all of them. Variables, calls, null and other values give false.
    return value instanceof ArrayCreationExpression
           && !ArrayCreationExpressionImpl.children((ArrayCreationExpression)value).limit(1).isEmpty();
  }

  @FunctionalInterface
  public interface AppendPredecessorsStrategy {
    void appendPredecessors(@NotNull PhpInstruction instruction,
                            @NotNull Collection<PhpInstruction> pool,
                            int initialNumber,
                            List<PhpInstruction> predecessors);
  }

  /**
   * Keeps every predecessor except one case: when this instruction carries a loop-skipping record
   * and its original predecessor is proven to hold a non-empty array, that edge is dropped.
   * Iterating a non-empty array cannot skip the loop.
   */
  private static final AppendPredecessorsStrategy ALL_APPEND_PREDECESSOR_STRATEGY =
    (instruction, pool, initialNumber, predecessors) -> {
      final PhpControlFlowBuilder.PhpSkippedLoopInstruction skipLoopPredecessor =
        ((PhpInstructionImpl)instruction).getSkipLoopPredecessor();
      int size = predecessors.size();
      for (int i = 0; i < size; i++) {
        PhpInstruction predecessor = predecessors.get(i);
        if (!alwaysNonEmpty(skipLoopPredecessor, predecessor)) {
          pool.add(predecessor);
        }
      }
    };

  /**
   * A predecessor flow transition is considered skippable if:
   * 1. It comes from a loop skipping instruction.
   * 2. The array has at least one element after the predecessor.
   */
  public static boolean alwaysNonEmpty(@Nullable("may be null") PhpControlFlowBuilder.PhpSkippedLoopInstruction skipLoopPredecessor,
                                       PhpInstruction predecessor) {
    // False when there is no loop-skipping record, or when the predecessor is not the recorded
    // one. Otherwise this runs a full alwaysNonEmptyArray query at the predecessor for the
    // recorded array name.
    return skipLoopPredecessor != null &&
           predecessor == skipLoopPredecessor.getOriginalPredecessor() &&
           alwaysNonEmptyArray(predecessor, skipLoopPredecessor.getArrayName());
  }

  /**
   * Keeps only predecessors numbered below the current instruction, so every step moves to a lower
   * number and loops are never walked backwards. For example, at instruction 20 with predecessors
   * 15 and 30, only 15 is kept.
   */
  private static final AppendPredecessorsStrategy IGNORE_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY =
    (instruction, pool, initialNumber, predecessors) -> {
      int num = instruction.num();
      final PhpControlFlowBuilder.PhpSkippedLoopInstruction skipLoopPredecessor =
        ((PhpInstructionImpl)instruction).getSkipLoopPredecessor();
      int size = predecessors.size();
      for (int i = 0; i < size; i++) {
        PhpInstruction predecessor = predecessors.get(i);
        if (num > predecessor.num() && !alwaysNonEmpty(skipLoopPredecessor, predecessor)) {
          pool.add(predecessor);
        }
      }
    };

  /**
   * Compares against the start instruction's number rather than the current one. Nothing numbered
   * at or above the start is entered, but back edges among lower-numbered instructions are still
   * followed. For example, starting at 20, instruction 10 with predecessors 8 and 18 keeps both,
   * but a predecessor 25 is dropped.
   */
  private static final AppendPredecessorsStrategy IGNORE_INITIAL_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY =
    new MyIgnoreInitialBackEdgesAppendPredecessorsStrategy();

  private static final AppendPredecessorsStrategy IGNORE_INITIAL_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY_WITHOUT_CHECKS =
    new MyIgnoreInitialBackEdgesAppendPredecessorsStrategy() {
      @Override
      protected boolean alwaysNonEmpty(PhpControlFlowBuilder.PhpSkippedLoopInstruction skippedLoopInstruction, PhpInstruction predecessor) {
        return false;
      }
    };

  private static class MyIgnoreInitialBackEdgesAppendPredecessorsStrategy implements AppendPredecessorsStrategy {
    @Override
    public void appendPredecessors(@NotNull PhpInstruction instruction,
                                   @NotNull Collection<PhpInstruction> pool,
                                   int initialNumber,
                                   List<PhpInstruction> predecessors) {
      final PhpControlFlowBuilder.PhpSkippedLoopInstruction skipLoopPredecessor =
        ((PhpInstructionImpl)instruction).getSkipLoopPredecessor();
      int size = predecessors.size();
      for (int i = 0; i < size; i++) {
        PhpInstruction predecessor = predecessors.get(i);
        if (initialNumber > predecessor.num() && !alwaysNonEmpty(skipLoopPredecessor, predecessor)) {
          pool.add(predecessor);
        }
      }
    }

    /**
     * Protected so that a subclass can turn off the loop-skipping check while keeping the number
     * filter.
     */
    protected boolean alwaysNonEmpty(PhpControlFlowBuilder.PhpSkippedLoopInstruction skippedLoopInstruction, PhpInstruction predecessor) {
      return PhpControlFlowUtil.alwaysNonEmpty(skippedLoopInstruction, predecessor);
    }
  }

  public static void processSuccessors(final @NotNull PhpInstruction instruction,
                                       final boolean visitSelf,
                                       final @NotNull PhpInstructionProcessor processor) {
    // Uses a fresh visited set, so each call can visit every instruction once.
    processSuccessors(instruction, visitSelf, processor, new BitSet());
  }

  public static void processSuccessors(final @NotNull PhpInstruction instruction,
                                       final boolean visitSelf,
                                       final @NotNull PhpInstructionProcessor processor,
                                       final BitSet visited) {
    // Filled by for-loop hosts: when a host already visited appears in the pool again, its
    // recorded instruction is queued and the entry is removed. That instruction is therefore
    // released once, and only after control has come back around to the host.
    Map<PhpInstruction, PhpInstruction> skippedLoopFalseHostInstruction = new HashMap<>();
    Deque<PhpInstruction> processorPool = new ArrayDeque<>();
    // With visitSelf false, the walk begins at the successors, so the start is processed only if a
    // cycle leads back to it.
    if (visitSelf) {
      processorPool.add(instruction);
    }
    else {
      appendSuccessors(instruction, instruction, processorPool, skippedLoopFalseHostInstruction);
    }

    int c = 0;
    // The pool is FIFO: the head is only peeked here and removed at the bottom of the loop, and
    // successors go to the tail, so instructions are visited in breadth-first order.
    while (!processorPool.isEmpty()) {
      PhpInstruction curInstruction = processorPool.getFirst();
      // Each instruction number is processed at most once. The BitSet can come from the caller,
      // who can pre-mark numbers or share one set across several walks.
      if (!visited.get(curInstruction.num())) {
        visited.set(curInstruction.num());
        // A false from process, or a throw-interruption instruction when the processor asks to
        // stop there, only ends this branch. The whole walk ends only if the processor also
        // requests a halt.
        if (!stopOnThrowInspection(processor, curInstruction) && curInstruction.process(processor)) {
          appendSuccessors(curInstruction, instruction, processorPool, skippedLoopFalseHostInstruction);
        }
        else if (processor.shouldHaltTraversal()) {
          processorPool.clear();
          return;
        }
      }
      else if (skippedLoopFalseHostInstruction.containsKey(curInstruction)) {
        // This is the second arrival at a for-loop host, so its held-back instruction is released
        // now.
        processorPool.add(skippedLoopFalseHostInstruction.remove(curInstruction));
      }
      processorPool.removeFirst();
      // Checks for cancellation on every pool step. The counter includes repeated entries of
      // already visited instructions, so the 200000 limit bounds total pool work, not the number
      // of distinct instructions.
      ProgressManager.checkCanceled();
      if (c++ > 200000) throw new PhpControlFlowException("Control flow (Successors) is too big. Initial instruction=" + instruction + " Last instruction=" + curInstruction);
    }
  }

  private static boolean stopOnThrowInspection(PhpInstructionProcessor processor, PhpInstruction instruction) {
    return instruction instanceof PhpThrowInterruptionInstruction && processor.stopTraverseOnThrowInterruptingInstruction();
  }

  private static void appendSuccessors(@NotNull PhpInstruction instruction,
                                       @NotNull PhpInstruction originalInstruction,
                                       Deque<PhpInstruction> processorPool,
                                       Map<PhpInstruction, PhpInstruction> skippedLoopFalseHostInstruction) {
    // Special handling applies only to for-loop hosts numbered after the walk's start whose
    // condition runs at least once. If the host's own appendSuccessors adds nothing, the generic
    // successor list is used, so the walk never dead-ends here.
    if (originalInstruction.num() < instruction.num() && instruction instanceof PhpForLoopHostInstructionImpl &&
        ((PhpForLoopHostInstructionImpl)instruction).conditionExecutedAtLeastOnce()) {
      int prevSize = processorPool.size();
      ((PhpForLoopHostInstructionImpl)instruction).appendSuccessors(processorPool, skippedLoopFalseHostInstruction);
      if (processorPool.size() > prevSize) {
        return;
      }
    }
    instruction.appendSuccessors(processorPool);
  }

  public static void processPredecessors(final @NotNull PhpInstruction instruction,
                                         final boolean visitSelf,
                                         final @NotNull PhpInstructionProcessor processor) {
    // The default predecessor walk uses the strategy that keeps back edges and only drops
    // loop-skipping edges proven unreachable.
    processPredecessors(instruction, visitSelf, ALL_APPEND_PREDECESSOR_STRATEGY, processor);
  }

  @ApiStatus.Internal
  public static void processPredecessors(final @NotNull PhpInstruction instruction,
                                         final boolean visitSelf,
                                         final @NotNull PhpInstructionProcessor processor,
                                         final BitSet visited) {
    processPredecessors(instruction, visitSelf, ALL_APPEND_PREDECESSOR_STRATEGY, processor, visited);
  }

  public static void processPredecessorsIgnoreBackEdges(final @NotNull PhpInstruction instruction,
                                                        final boolean visitSelf,
                                                        final @NotNull PhpInstructionProcessor processor) {
    processPredecessors(instruction, visitSelf, IGNORE_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY, processor);
  }

  public static void processPredecessorsIgnoreInitialBackEdges(final @NotNull PhpInstruction instruction,
                                                               final boolean visitSelf,
                                                               final @NotNull PhpInstructionProcessor processor) {
    processPredecessors(instruction, visitSelf, IGNORE_INITIAL_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY, processor);
  }

  @ApiStatus.Internal
  public static void processPredecessors(final @NotNull PhpInstruction instruction,
                                         final boolean visitSelf,
                                         final @NotNull AppendPredecessorsStrategy appendPredecessorsStrategy,
                                         final @NotNull PhpInstructionProcessor processor) {
    // The start's number is only a size hint for the visited set; a BitSet grows on demand for
    // larger numbers.
    processPredecessors(instruction, visitSelf, appendPredecessorsStrategy, processor, new BitSet(instruction.num()));
  }

  public static void processPredecessors(final @NotNull PhpInstruction instruction,
                                         final boolean visitSelf,
                                         final @NotNull AppendPredecessorsStrategy appendPredecessorsStrategy,
                                         final @NotNull PhpInstructionProcessor processor,
                                         final BitSet visited) {
    // Numbers of instructions that are passed as if the processor had accepted them, without
    // calling process, so their predecessors are still followed. It is filled only when the
    // processor opts in to skipping ambiguous conditions.
    final BitSet forSkipping = new BitSet(visited.size());
    final int initialNumber = instruction.num();
    final IntRef mapSize = new IntRef(0);
    // Maps a for-loop host to the initial instruction whose edge is held back on the first pass.
    // The set-valued map drops duplicates, and mapSize tracks the number of held-back entries so
    // that an empty map is recognized without building its values.
    final MultiMap<PhpInstruction, PhpInstruction> initialEdgesToSkipInFirstPass = MultiMap.createSet();
    Deque<PhpInstruction> processorPool = new ArrayDeque<>(50);
    if (visitSelf) {
      processorPool.add(instruction);
    }
    else {
      appendPredecessors(instruction, appendPredecessorsStrategy, initialNumber, processorPool, initialEdgesToSkipInFirstPass, mapSize);
      // With visitSelf false, the start itself is never processed at this point, but its ambiguous
      // conditions are still marked so the walk passes through them.
      setAmbiguousPredecessors((PhpInstructionImpl)instruction, processor, forSkipping);
    }

    int c = 0;
    while (!processorPool.isEmpty()) {
      PhpInstruction curInstruction = processorPool.getFirst();
      // Tells the processor whenever the walk reaches the start again through a loop. The first
      // return arrives here; later returns arrive at the visited branch below.
      if (!visitSelf && curInstruction == instruction) {
        processor.handleSelfInstructionRecurringProcess(instruction, curInstruction);
      }
      if (!visited.get(curInstruction.num())) {
        visited.set(curInstruction.num());
        // A throw-interruption stop gives false; a number marked for skipping gives true without
        // calling process; otherwise the processor decides.
        final boolean result = !stopOnThrowInspection(processor, curInstruction) &&
                               (forSkipping.get(curInstruction.num()) || curInstruction.process(processor));
        // Instructions that terminate after a finally block act as barriers, and their
        // predecessors are not followed. The exception is a walk starting inside a block that has
        // a finally host.
        if (result &&
            (!((PhpInstructionImpl)curInstruction).isTerminatesAfterFinally() ||
             ((PhpInstructionImpl)instruction).getContainingBlockFinallyHostInstruction() != null)) {
          appendPredecessors(curInstruction, appendPredecessorsStrategy, initialNumber, processorPool, initialEdgesToSkipInFirstPass,
                             mapSize);
          setAmbiguousPredecessors((PhpInstructionImpl)curInstruction, processor, forSkipping);
        }
        else if (!result && processor instanceof PhpInstructionExplicitStopListener) {
          ((PhpInstructionExplicitStopListener)processor).handleExplicitTraversalTermination();
        }

        // A false result with a halt request empties the pool and ends the whole walk. Without a
        // halt request, only this branch stops.
        if (!result && processor.shouldHaltTraversal()) {
          processorPool.clear();
          return;
        }

        if (curInstruction instanceof PhpFinallyHostInstruction &&
            ((PhpInstructionImpl)instruction).getContainingBlockFinallyHostInstruction() == curInstruction &&
            !((PhpFinallyHostInstruction)curInstruction).haveCatchClauses()) {
          //when the control flow always ends with finally host instruction, we need to add interruptible predecessors (return or exit instruction and calls w/ throw)
          processorPool.addAll(((PhpFinallyHostInstruction)curInstruction).getInterruptiblePredecessors());
        }
      }
      else {
        if (curInstruction == instruction) {
          processor.handleSelfInstructionRecurringProcess(instruction, curInstruction);
        }
        // Reaching a for-loop host a second time releases the initial instructions held back for
        // it, so the loop's entry edge is walked only after the path through the loop body. The
        // counter is lowered to keep mapSize in step with the map.
        final Collection<PhpInstruction> removed = ObjectUtils.notNull(initialEdgesToSkipInFirstPass.remove(curInstruction), Collections::emptySet);
        mapSize.set(mapSize.get() - removed.size());
        processorPool.addAll(removed);
      }
      processorPool.removeFirst();
      ProgressManager.checkCanceled();
      if (c++ > 200000) throw new PhpControlFlowException("Control flow (Predecessors) is too big. Initial instruction=" + instruction + " Last instruction=" + curInstruction);
    }
  }

  private static void appendPredecessors(@NotNull PhpInstruction instruction,
                                         @NotNull AppendPredecessorsStrategy appendPredecessorsStrategy,
                                         int initialNumber,
                                         Deque<PhpInstruction> processorPool, final MultiMap<PhpInstruction, PhpInstruction> initialEdgesToSkipInFirstPass, final IntRef mapSize) {
    // Starts from the instruction's own predecessor list; held-back instructions are removed from
    // it below before the strategy sees it.
    List<PhpInstruction> predecessors = instruction.getPredecessors();

    //for a false condition reached from a for loop whose condition runs at least once, skip the loop's initial edge on the first pass
    if (instruction instanceof PhpConditionInstruction && !((PhpConditionInstruction)instruction).getResult()) {
      for (PhpInstruction predecessor : predecessors) {
        // The host's initial instruction is held back rather than walked at once. It is released
        // when the host is reached again, or by the fallback below if nothing else remains.
        if (predecessor instanceof PhpForLoopHostInstructionImpl && ((PhpForLoopHostInstructionImpl)predecessor).conditionExecutedAtLeastOnce()) {
          PhpInstruction skip = ((PhpForLoopHostInstructionImpl)predecessor).getInitialInstructionToSkip();
          if (!initialEdgesToSkipInFirstPass.get(predecessor).contains(skip)) {
            mapSize.inc();
            initialEdgesToSkipInFirstPass.putValue(predecessor, skip);
          }
        }
      }
    }

    // Removes from the predecessor list every instruction held back for any host, not only those
    // recorded for this instruction.
    final Collection<PhpInstruction> instructionsToSkip = mapSize.get() > 0 ? initialEdgesToSkipInFirstPass.values() : Collections.emptyList();
    if (!instructionsToSkip.isEmpty() && ContainerUtil.exists(predecessors, predecessor -> instructionsToSkip.contains(predecessor))) {
      predecessors = new ArrayList<>(ContainerUtil.subtract(predecessors, instructionsToSkip));
    }

    int prevSize = processorPool.size();
    appendPredecessorsStrategy.appendPredecessors(instruction, processorPool, initialNumber, predecessors);
    // Fallback so the walk does not stall. If the strategy added nothing (for example, the only
    // predecessor was a held-back initial instruction), every held-back instruction is offered to
    // the strategy instead.
    if (processorPool.size() == prevSize) {
      appendPredecessorsStrategy.appendPredecessors(instruction, processorPool, initialNumber, new ArrayList<>(instructionsToSkip));
    }
  }

  private static void setAmbiguousPredecessors(PhpInstructionImpl instruction, @NotNull PhpInstructionProcessor processor, BitSet forSkipping) {
    // Marks the instruction's ambiguous condition instructions for pass-through, but only for
    // processors that opt in.
    if (processor.shouldSkipAmbiguousPredecessors()) {
      for (PhpInstruction ambiguousInstruction : instruction.getAmbiguousConditionsInstructions()) {
        forSkipping.set(ambiguousInstruction.num());
      }
    }
  }

  /**
   * Visits instructions in array order and ignores edges entirely. The return value is the index
   * where the processor first returned false, or the array length if all were accepted; for
   * example, with 10 instructions and false at index 3, it returns 3.
   */
  public static int processFlow(@NotNull PhpControlFlow controlFlow, @NotNull PhpInstructionProcessor processor) {
    PhpInstruction[] instructions = controlFlow.getInstructions();
    int i;
    for (i = 0; i < instructions.length; i++) {
      ProgressManager.checkCanceled();

      if (!instructions[i].process(processor)) {
        break;
      }
    }
    return i;
  }

  public static void processLoopInstructions(@NotNull PhpControlFlow controlFlow, @NotNull Processor<PhpLoopHostInstructionImpl> processor) {
    // Only loop host instructions reach the caller's processor, and a false from it ends the scan
    // early.
    processFlow(controlFlow, new PhpInstructionProcessor() {
      @Override
      public boolean processHostInstruction(PhpHostInstruction instruction) {
        if (instruction instanceof PhpLoopHostInstructionImpl) {
          return processor.process((PhpLoopHostInstructionImpl)instruction);
        }
        return true;
      }
    });
  }

  public static @Nullable <T extends PhpAccessInstruction> T getAccessInstruction(@Nullable PhpPsiElement anchor, @NotNull Class<T> instructionClass) {
    // A null anchor, or an anchor without a scope holder, yields null; otherwise the instruction
    // is looked up in the scope holder's flow.
    if (anchor == null) {
      return null;
    }
    return getAccessInstructionInScopeHolder(PhpPsiUtil.getScopeHolder(anchor), anchor, instructionClass);
  }

  public static @Nullable <T extends PhpAccessInstruction> T getAccessInstructionInScopeHolder(@Nullable PhpScopeHolder scopeHolder, @NotNull PhpPsiElement anchor, @NotNull Class<T> instructionClass) {
    if (scopeHolder == null) {
      return null;
    }

    PhpControlFlow flow = scopeHolder.getControlFlow();
    return flow.getInstruction(anchor, instructionClass);
  }

  public static @Nullable PhpCallInstruction getCallInstruction(@NotNull FunctionReference functionReference) {
    return getInstruction(functionReference, PhpCallInstruction.class);
  }

  public static @Nullable <T extends PhpInstruction> T getInstruction(@NotNull PsiElement anchor, Class<T> aClass) {
    // Finds the instruction of the given class anchored at the element within its scope holder's
    // flow, or null when the element has no scope holder.
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(anchor);
    return scopeHolder != null ? scopeHolder.getControlFlow().getInstruction(anchor, aClass) : null;
  }

  public static @Nullable PhpFirstClassCallableInstructionImpl getFirstClassCallableInstruction(@NotNull PhpCallableFunction reference) {
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(reference);
    return scopeHolder.getControlFlow()
      .getInstruction(reference, PhpFirstClassCallableInstructionImpl.class);
  }

  public static @Nullable PhpStatementInstruction getStatementInstruction(@NotNull PhpControlFlow controlFlow, @NotNull Statement statement) {
    return controlFlow.getInstruction(statement, PhpStatementInstruction.class);
  }

  public static @Nullable PhpStatementInstruction getStatementInstruction(@NotNull Statement statement) {
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(statement);
    return scopeHolder != null ? scopeHolder.getControlFlow()
      .getInstruction(statement, PhpStatementInstruction.class) : null;
  }

  public static void processPreviousVariableAccesses(@NotNull PhpAccessVariableInstruction point, boolean processSelf, @NotNull PhpInstructionProcessor processor) {
    // Walks backwards, but only accesses to the point's own variable name reach the caller's
    // processor.
    processPredecessors(point, processSelf, new MyVariableInstructionProcessor(point.getVariableName(), processor));
  }

  /**
   * Wraps a processor for a single-name backward walk. Access-variable callbacks for other names
   * return true without reaching the wrapped processor.
   */
  private static class MyVariableInstructionProcessor extends PhpInstructionProcessor {
    private final PhpInstructionProcessor myProcessor;
    private final CharSequence myVariableName;

    MyVariableInstructionProcessor(@NotNull CharSequence variableName, PhpInstructionProcessor processor) {
      myVariableName = variableName;
      myProcessor = processor;
    }

    @Override
    public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
      if (PhpLangUtil.equalsVariableNames(myVariableName, instruction.getVariableName())) {
        return myProcessor.processAccessVariableInstruction(instruction);
      }
      return true;
    }

    @Override
    public boolean processInstruction(PhpInstruction instruction) {
      // Dispatches the instruction through the wrapped processor's own process call and returns
      // its result.
      final boolean res = instruction.process(myProcessor);
      // The traversal only asks this wrapper whether to halt, so a halt request from the wrapped
      // processor must be copied here, or it would be ignored.
      if (myProcessor.shouldHaltTraversal()) {
        haltTraversal();
      }
      return res;
    }
  }

  public static PhpAccessVariableInstruction @NotNull [] getFollowingVariableAccessInstructions(@NotNull PhpInstruction point,
                                                                                                @NotNull CharSequence variableName,
                                                                                                boolean successorsOnly) {
    final List<PhpAccessVariableInstruction> followingAccesses = new ArrayList<>();
    // Walks forward from the point, excluding it unless a cycle returns to it. Matching accesses
    // are collected in breadth-first order. With successorsOnly, each path stops at its first
    // matching access, so only the nearest ones are collected; otherwise the walk continues past
    // them.
    processSuccessors(point, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (PhpLangUtil.equalsVariableNames(variableName, instruction.getVariableName())) {
          followingAccesses.add(instruction);
          return !successorsOnly;
        }
        else {
          return true;
        }
      }
    });
    if (followingAccesses.isEmpty()) {
      return PhpAccessVariableInstruction.EMPTY_ARRAY;
    }

    return followingAccesses.toArray(PhpAccessVariableInstruction.EMPTY_ARRAY);
  }

  public static boolean isPredecessor(@NotNull PhpInstruction instruction, final @NotNull PhpInstruction candidate) {
    final Ref<Boolean> isReachedRef = new Ref<>(false);
    // Walks backwards from the instruction, excluding it unless a loop leads back to it. Once the
    // candidate is seen, every later call returns false, so nothing more is queued and the
    // remaining pool drains without expanding.
    processPredecessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processInstruction(PhpInstruction curInstruction) {
        if (curInstruction == candidate) {
          isReachedRef.set(true);
        }
        return !isReachedRef.get();
      }
    });
    return isReachedRef.get();
  }

  public static boolean isReferencedInUseList(@NotNull Function function, @NotNull Variable accessedVariable) {
    // Only a closure can capture a variable by reference. Non-closures, a missing use list, an
    // empty list or an unreadable variable name all give false.
    if (!function.isClosure()) {
      return false;
    }
    // Takes the first PhpUseList found under the function and returns true only for a listed
    // variable with the same name that is marked as a reference.
    PhpUseList useList = PsiTreeUtil.findChildOfType(function, PhpUseList.class);
    if (useList == null) {
      return false;
    }

    Variable[] variables = PsiTreeUtil.getChildrenOfType(useList, Variable.class);
    if (ArrayUtil.isEmpty(variables))   return false;

    if (!accessedVariable.canReadName())  return false;
    final String accessedVariableName = accessedVariable.getName();
    for (Variable variable : variables) {
      if (PhpLangUtil.equalsVariableNames(variable.getName(), accessedVariableName) && PhpWorkaroundUtil.isReadReference(variable)) return true;
    }
    return false;
  }

  public static boolean isPassByRefParameter(@NotNull Variable accessedVariable) {
    // Resolves the variable within its scope and checks only the first result; true when that
    // result is a by-reference parameter.
    PsiElement resolvedElement = accessedVariable.resolveLocal().stream().findFirst().orElse(null);
    return resolvedElement instanceof Parameter && ((Parameter)resolvedElement).isPassByRef();
  }

  public static Boolean hasPredecessorWithRefAccess(@NotNull PhpAccessVariableInstruction accessInstruction, @NotNull Variable variable) {
    final Ref<Boolean> isReferenced = new Ref<>(false);
    // Walks backwards looking for an earlier access to the same name that reads or writes by
    // reference.
    processPredecessors(accessInstruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processInstruction(PhpInstruction instruction) {
        // A cached result stops this branch and becomes the answer.
        final Boolean result = PhpControlFlowCacheUtil.tryFetchPreviouslyComputedResultFromCache(accessInstruction, variable.getName(), HAS_REF_ACCESS);
        if (result != null) {
          isReferenced.set(result);
          return false;
        }
        return super.processInstruction(instruction);
      }

      @Override
      public boolean processAccessVariableInstruction(@NotNull PhpAccessVariableInstruction instruction) {
        if (!super.processAccessVariableInstruction(instruction)) return false;

        // The starting access itself is skipped, since a loop can lead the walk back to it.
        if (instruction != accessInstruction && PhpLangUtil.equalsVariableNames(variable.getName(), instruction.getVariableName())) {
          final PhpAccessInstruction.Access access = instruction.getAccess();
          isReferenced.set(isReferenced.get() || access.isWriteRef() || access.isReadRef());
        }
        // Once a reference access is found, every later call returns false, so no further
        // predecessors are queued.
        return !isReferenced.get();
      }
    });

    final Boolean result = isReferenced.get();
    // The answer is stored for the starting access, false included, so later queries for the same
    // name there can stop early.
    PhpControlFlowCacheUtil.updateCache(accessInstruction, variable.getName(), result, HAS_REF_ACCESS);
    return result;
  }

  public static boolean isReferenced(@NotNull PhpScopeHolder scopeHolder, @NotNull PhpAccessVariableInstruction accessInstruction) {
    PhpPsiElement anchor = accessInstruction.getAnchor();
    // Only accesses anchored on a Variable with a readable name can be judged; everything else
    // gives false.
    if (!(anchor instanceof Variable)) {
      return false;
    }
    Variable accessedVariable = (Variable)anchor;
    if (!accessedVariable.canReadName()) {
      return false;
    }

    // Inside a function, a by-reference closure capture or a by-reference parameter answers true
    // without any walk; otherwise the answer comes from the backward search.
    if (scopeHolder instanceof Function) {
      if (isReferencedInUseList((Function)scopeHolder, accessedVariable) ||
          isPassByRefParameter(accessedVariable)) {
        return true;
      }
    }
    return hasPredecessorWithRefAccess(accessInstruction, accessedVariable);
  }

  /**
   * Collects instructions in file and its namespaces
   * NOTE: this method doesn't collect instructions from classes, functions and closures declared in the file directly.
   * Use {@link PhpInstructionProcessor#processFunctionDeclarationInstruction},
   * {@link PhpInstructionProcessor#processClassDeclarationInstruction} to process them
   */
  public static void processFile(@NotNull PhpFile file, @NotNull PhpInstructionProcessor collector) {
    try {
      // Each namespace's flow is scanned first, then the file's own flow. Each scan runs to its
      // end or to the processor's first false, and a false in one flow does not prevent scanning
      // the next.
      StreamEx.of(file.getTopLevelDefs().values())
              .select(PhpNamespace.class)
              .map(PhpScopeHolder::getControlFlow)
              .append(file.getControlFlow())
              .forEach(cf -> {
                processFlow(cf, collector);
              });
    }
    catch (Exception e) {
      // Cancellation is passed on to the caller; other ControlFlowException subtypes are swallowed
      // without logging; any other failure is logged and the file's remaining flows are skipped.
      if (e instanceof ProcessCanceledException) {
        throw (ProcessCanceledException)e;
      }
      // Cancellation is passed on to the caller, other ControlFlowException subtypes are swallowed
      // without logging, and any other failure is logged; either way, the flows not yet scanned
      // are skipped.
      if (!(e instanceof ControlFlowException)) {
        LOG.warn("Exception while building control flow for " + file.getName(), e);
      }
    }
  }

  /**
   * Extends flat scanning into nested code: each function declaration and each own method of a
   * declared class has its flow scanned by this same processor, depth first and limited in depth.
   */
  public static class PhpRecursiveInstructionProcessor extends PhpInstructionProcessor {
    private static final int DEPTH_LIMIT = 100;
    private int myDepth = 0;

    @Override
    public boolean processFunctionDeclarationInstruction(PhpFunctionDeclarationInstruction instruction) {
      // The nested scan's stopping point is ignored, and this instruction's result comes from the
      // default handler.
      processFlow(instruction.getFunctionDeclaration());
      return super.processFunctionDeclarationInstruction(instruction);
    }

    @Override
    public boolean processClassDeclarationInstruction(PhpClassDeclarationInstruction instruction) {
      for (Method method : instruction.getClassDeclaration().getOwnMethods()) {
        processFlow(method);
      }
      return super.processClassDeclarationInstruction(instruction);
    }

    private void processFlow(@NotNull PhpScopeHolder scopeHolder) {
      // The depth is raised before the check and always lowered afterwards. With the limit 100,
      // depths 0 to 100 enter a nested flow, while at depth 101 the check 101 <= 100 fails and
      // that flow is skipped.
      if (myDepth++ <= getLimit()) {
        PhpControlFlowUtil.processFlow(scopeHolder.getControlFlow(), this);
      }
      myDepth--;
    }

    /**
     * Subclasses can override this to change how deep nested declarations are scanned.
     */
    protected int getLimit() {
      return DEPTH_LIMIT;
    }
  }

  @ApiStatus.Internal
  public static class PhpClosureVisitingInstructionProcessor extends PhpInstructionProcessor {
    @Override
    public boolean processInstruction(PhpInstruction instruction) {
      if (!super.processInstruction(instruction)) {
        return false;
      }
      for (Function function : ((PhpInstructionImpl)instruction).getClosuresAfter()) {
        for (PhpInstruction closureInstruction : function.getControlFlow().getInstructions()) {
          // A false from any closure instruction returns false for the host instruction, so the
          // walk around it stops on that branch as well.
          if (!closureInstruction.process(this)) {
            return false;
          }
        }
      }
      return true;
    }
  }
}
