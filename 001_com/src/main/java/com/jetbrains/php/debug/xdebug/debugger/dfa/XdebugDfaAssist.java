/*
 * Runs a PHP data-flow analysis seeded with the local variable values Xdebug reports for a paused
 * frame. It marks later conditions as always true or false and can also gray out code that cannot
 * be reached. processDfa resolves the breakpoint element and its scope holder, then fetches the
 * frame's local context over the connection. It schedules computeDfaResult in a non-blocking read
 * action whose hints are shown on the UI thread. computeDfaResult checks each condition after the
 * start instruction against the injected frame states, and collectUnreachableRanges uses those
 * hints to prune predecessor walks. The pending job is kept so cleanUp can cancel it, and
 * createDfaAssist ties disposal to the connection closing.
 */
package com.jetbrains.php.debug.xdebug.debugger.dfa;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.Range;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.TextRangeUtil;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.impl.dfaassist.DfaAssistBase;
import com.intellij.xdebugger.impl.dfaassist.DfaHint;
import com.intellij.xdebugger.impl.dfaassist.DfaResult;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpConditionInstructionImpl;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpTypeConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaDelegateBasedTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpExhaustiveDelegateState;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.debug.PhpApplicationDebugConfiguration;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpStackFrame;
import com.jetbrains.php.debug.connection.ConnectionListener;
import com.jetbrains.php.debug.connection.ConnectionStatus;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.debug.xdebug.connection.XdebugConnection;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ContextGetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ContextGetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpProperty;
import com.jetbrains.php.debug.xdebug.debugger.XdebugValue;
import com.jetbrains.php.debug.xdebug.handlers.DbgpResponseHandler;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpUndefinedClassInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpConditionAlreadyCheckedInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import one.util.streamex.EntryStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;
import org.jetbrains.concurrency.CancellablePromise;

public class XdebugDfaAssist extends DfaAssistBase {

  /**
   * DBGp context id for local variables; used both to check the advertised context names and to
   * request the frame's context.
   */
  private static final int LOCAL_CONTEXT_ID = 0;
  /**
   * Handle of the latest scheduled analysis, replaced on every response; volatile so the write
   * from the response callback is visible to cancelComputation.
   */
  private volatile CancellablePromise<DfaResult> myComputeDfaResultJob;
  /**
   * Set once by dispose so repeated dispose calls from the connection listener and the disable
   * action clean up only once.
   */
  private volatile boolean myDisposed;

  public XdebugDfaAssist(final Project project) {
    super(project);
    // The mode is read from the application-wide debug settings once, at construction; later
    // settings changes do not alter this instance.
    myMode = fromSettings();
  }

  public void processDfa(@NotNull final PhpDebugProcess<XdebugConnection> debugProcess,
                         @NotNull final PhpStackFrame currentFrame) {
    // Resolving PSI and control flow needs indexes, so nothing is shown while the project is
    // indexing.
    if (DumbService.isDumb(myProject)) {
      return;
    }
    XSourcePosition position = currentFrame.getSourcePosition();
    if (position == null) {
      return;
    }
    // The PSI lookup runs as a read action on the calling thread and blocks until done, so the
    // element and scope holder are ready before the connection round trip starts.
    BreakPointDescriptor descriptor = ReadAction
      .nonBlocking(() -> {
        final PsiElement element = XDebuggerUtil.getInstance().findContextElement(position.getFile(),
                                                                                  position.getOffset(),
                                                                                  myProject,
                                                                                  false);
        PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(element);
        return new BreakPointDescriptor(element, scopeHolder);
      })
      .executeSynchronously();

    final PsiElement elementUnderBreakPoint = descriptor.elementUnderBreakPoint;
    final PhpScopeHolder scopeHolder = descriptor.scopeHolder;
    // Without a scope holder there is no control flow to analyze, so no request is sent to Xdebug.
    if (scopeHolder == null) {
      return;
    }
    // The callback runs only when the context_get response arrives; an empty property list leaves
    // nothing to seed the analysis with.
    processXdebugValues(debugProcess, currentFrame, (xdebugProperties) -> {
      if (xdebugProperties.isEmpty()) {
        return;
      }
      // coalesceBy(this) lets a newer submission from this assist supersede one still pending, and
      // inSmartMode plus withDocumentsCommitted make the analysis wait for indexes and committed
      // PSI.
      myComputeDfaResultJob = ReadAction
        .nonBlocking(() ->
                       computeDfaResult(scopeHolder, elementUnderBreakPoint, xdebugProperties, myMode)
        )
        .withDocumentsCommitted(myProject)
        .inSmartMode(myProject)
        .coalesceBy(this)
        .finishOnUiThread(ModalityState.nonModal(), hints -> {
          // Inlays are applied on the UI thread in the non-modal state once the read action
          // completes without cancellation.
          displayInlays(hints);
        })
        .submit(AppExecutorUtil.getAppExecutorService());
    });
  }

  public boolean isDisposed() {
    return myDisposed;
  }

  /**
   * Makes two round trips: first the context names, then the frame's local context at the frame
   * depth. If the connection is null or context 0 is not advertised, the consumer is never called.
   */
  private static void processXdebugValues(@NotNull PhpDebugProcess<XdebugConnection> debugProcess,
                                          @NotNull PhpStackFrame currentFrame,
                                          Consumer<List<DbgpProperty>> consumer) {
    XdebugConnection connection = debugProcess.getConnection();
    if (connection == null) {
      return;
    }
    connection.loadContextNames(names -> {
      Integer localContext = ContainerUtil.find(names.keySet(), item -> item == LOCAL_CONTEXT_ID);
      if (localContext == null) {
        return;
      }
      connection.send(new ContextGetRequest(currentFrame.getDepth(), LOCAL_CONTEXT_ID),
                      new DbgpResponseHandler<>() {
                        @Override
                        public void onSuccessResponse(@NotNull ContextGetResponse message) {
                          // Only a successful response reaches the consumer; any other outcome
                          // produces no hints.
                          consumer.accept(message.getProperties());
                        }
                      });
    });
  }

  @Override
  protected @NotNull List<@NotNull AnAction> getInlayHintActions() {
    // Adds the action that turns the feature off to the actions the base class offers on each
    // inlay hint.
    return ContainerUtil.append(super.getInlayHintActions(), new DisableXdebugDfaAssistAction());
  }

  /**
   * Idempotent: the first call marks the assist disposed and cleans up, and later calls do
   * nothing.
   */
  @Override
  public void dispose() {
    if (!myDisposed) {
      myDisposed = true;
      cleanUp();
    }
  }

  @Override
  protected void cleanUp() {
    // Cancels the pending analysis before the base class clears what it displayed.
    cancelComputation();
    super.cleanUp();
  }

  private void cancelComputation() {
    // The volatile field is read once so the null check and the cancel act on the same job.
    var job = myComputeDfaResultJob;
    if (job != null) {
      job.cancel();
    }
  }

  /**
   * Returns EMPTY when there is no usable start instruction or no frame value converts to a state.
   * Otherwise it returns hints per condition, plus unreachable ranges when gray-out is enabled.
   */
  @VisibleForTesting
  public static @NotNull DfaResult computeDfaResult(@NotNull PhpScopeHolder scopeHolder,
                                                    @NotNull final PsiElement elementUnderBreakPoint,
                                                    List<DbgpProperty> xdebugProperties,
                                                    final AssistMode mode) {
    // The start instruction is the control-flow instruction nearest the breakpoint element; flow
    // numbers after it are treated as still ahead of the paused execution.
    PhpInstruction startInstruction = PhpUndefinedClassInspection.findNearestInstruction(elementUnderBreakPoint);
    if (startInstruction == null || startInstruction instanceof PhpEntryPointInstruction) return DfaResult.EMPTY;

    List<PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState>> statesFromStackFrame =
      createInitialStates(scopeHolder.getProject(), xdebugProperties);

    if (statesFromStackFrame.isEmpty()) return DfaResult.EMPTY;


    // Keyed by the condition element; when several frame variables decide the same condition, the
    // last one processed overwrites earlier results.
    final Map<PsiElement, DfaHint> hints = new HashMap<>();
    final PhpControlFlow flow = scopeHolder.getControlFlow();
    // Shared across all condition instructions so each source range is analyzed at most once per
    // run.
    final Collection<TextRange> checkedRanges = new HashSet<>();
    PhpControlFlowUtil.processFlow(flow, new PhpInstructionProcessor() {
      @Override
      public boolean processConditionInstruction(PhpConditionInstruction instruction) {
        // Conditions numbered at or before the start instruction are skipped, because the frame
        // values describe the state at the breakpoint.
        if (instruction.num() <= startInstruction.num()) return true;

        // The right operand of a short-circuit operator is checked on its own, starting from this
        // instruction itself.
        final PsiElement circuitRightOperand = ((PhpConditionInstructionImpl)instruction).getShortCircuitRightOperand();
        if (circuitRightOperand != null) {
          doCheckCondition(instruction, circuitRightOperand, true, checkedRanges);
        }

        final PsiElement condition = instruction.getCondition();
        // The whole condition is analyzed only from the instruction whose result is true.
        if (condition != null && instruction.getResult()) {
          doCheckCondition(instruction, condition, false, checkedRanges);
        }
        return true;
      }

      private void doCheckCondition(@NotNull final PhpConditionInstruction instruction,
                                    @NotNull final PsiElement condition,
                                    final boolean startFromSelf,
                                    final Collection<TextRange> checkedRanges) {

        final TextRange currentTextRange = condition.getTextRange();
        // A range that equals or encloses one already checked is skipped. For example, once the
        // right operand at 10..12 is checked, the enclosing condition at 4..12 is not analyzed
        // again.
        if (ContainerUtil.exists(checkedRanges, (item) -> {
          return currentTextRange.contains(item);
        })) {
          return;
        }
        checkedRanges.add(currentTextRange);
        final Collection<PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState>> currInstructionStates =
          PhpConditionAlreadyCheckedInspection.getState(instruction, condition, startFromSelf || instruction.getResult(), true);
        for (PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state : currInstructionStates) {
          for (final PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> stateFromStackFrame : statesFromStackFrame) {
            // Only the frame state for the same PHP variable can decide this condition state.
            if (!PhpLangUtil.equalsVariableNames(state.getVariableName(), stateFromStackFrame.getVariableName())) continue;
            final PhpConditionAlreadyCheckedInspection.PhpStateCompatibilityDescriptor compatibility =
              getAlreadyCheckedInstruction(instruction, condition, state, stateFromStackFrame, startInstruction, startFromSelf);
            // A null descriptor means the frame value does not decide the condition, so no hint is
            // recorded.
            if (compatibility != null) {
              if (compatibility.myCompatibilityResult) {
                hints.put(condition, DfaHint.TRUE);
              }
              else {
                hints.put(condition, DfaHint.FALSE);
              }
            }
          }
        }
      }
    });

    // Unreachable ranges are computed only in gray-out modes; otherwise every hint is kept
    // unchanged.
    final Collection<TextRange> unreachable = mode.displayGrayOut() ? collectUnreachableRanges(flow, startInstruction, hints)
                                                                    : Collections.emptyList();
    // Hints whose condition lies inside a grayed range are dropped. For example, a hint on a
    // condition at 30..35 is removed when 20..50 is unreachable.
    final Map<PsiElement, DfaHint> reachableHints =
      unreachable.isEmpty() ? hints : EntryStream.of(hints)
        .filterKeys(e -> ContainerUtil.find(unreachable, item -> item.contains(e.getTextRange())) == null).toMap();
    return new DfaResult(scopeHolder.getContainingFile(), reachableHints, unreachable);
  }

  /**
   * Treats an instruction at or after the start as unreachable when a backward walk over its
   * predecessors never reaches the entry point. The walk stops at every branch that the hints show
   * cannot be taken.
   */
  private static @NotNull Collection<TextRange> collectUnreachableRanges(@NotNull final PhpControlFlow flow,
                                                                         @NotNull final PhpInstruction startInstruction,
                                                                         @NotNull final Map<PsiElement, DfaHint> hints) {
    Set<TextRange> unreachable = new HashSet<>();

    for (PhpInstruction curInstruction : flow.getInstructions()) {
      if (curInstruction.num() < startInstruction.num()) {
        continue;
      }
      // Host instructions and instructions without an anchor have no source range to gray out.
      if (curInstruction instanceof PhpHostInstruction) {
        continue;
      }

      final PsiElement currAnchor = curInstruction.getAnchor();
      if (currAnchor == null) {
        continue;
      }
      final Ref<Boolean> reachedEntryPoint = new Ref<>(Boolean.FALSE);
      PhpControlFlowUtil.processPredecessors(curInstruction, false, new PhpInstructionProcessor() {

        @Override
        public boolean processConditionInstruction(PhpConditionInstruction instruction) {
          DfaHint dfaResult = evaluateCondition(instruction.getCondition());
          // Stops the walk through a branch the hints rule out: the true branch of a condition
          // known to be FALSE, or the false branch of one known to be TRUE.
          if ((instruction.getResult() && dfaResult == DfaHint.FALSE) ||
              (!instruction.getResult() && dfaResult == DfaHint.TRUE)) {
            return false;
          }
          return super.processConditionInstruction(instruction);
        }

        // Three-valued evaluation: a direct hint wins; otherwise && and || are combined from their
        // operands, and null means unknown.
        private @Nullable DfaHint evaluateCondition(@Nullable PsiElement condition) {
          if (condition == null) {
            return null;
          }

          var hint = hints.get(condition);
          if (hint != null) {
            return hint;
          }

          if (condition instanceof BinaryExpression binaryExpression) {
            final IElementType operationType = binaryExpression.getOperationType();
            if (operationType == PhpTokenTypes.opOR || operationType == PhpTokenTypes.opAND) {
              var left = evaluateCondition(binaryExpression.getLeftOperand());

              // A TRUE left side settles ||, and a FALSE left side settles &&, without looking at
              // the right side.
              if (left == DfaHint.TRUE && operationType == PhpTokenTypes.opOR) {
                return DfaHint.TRUE;
              }

              if (left == DfaHint.FALSE && operationType == PhpTokenTypes.opAND) {
                return DfaHint.FALSE;
              }

              var right = evaluateCondition(binaryExpression.getRightOperand());

              // Past the short circuit, the right side decides: for && the left is TRUE or
              // unknown, for || FALSE or unknown. An unknown left is decided only by a FALSE right
              // for && or a TRUE right for ||.
              if (right == DfaHint.FALSE && (operationType == PhpTokenTypes.opAND || left == DfaHint.FALSE)) {
                return DfaHint.FALSE;
              }

              // For example, $a || $b with $a unknown and $b TRUE yields TRUE, while $a && $b with
              // $a TRUE and $b unknown yields null.
              if (right == DfaHint.TRUE && (operationType == PhpTokenTypes.opOR || left == DfaHint.TRUE)) {
                return DfaHint.TRUE;
              }
            }
          }
          return null;
        }

        @Override
        public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
          // Reaching the entry point means at least one unpruned path leads here, so the
          // instruction stays reachable.
          reachedEntryPoint.set(Boolean.TRUE);
          return super.processEntryPointInstruction(instruction);
        }
      });

      if (reachedEntryPoint.get() == Boolean.FALSE) {
        // For a condition, only the part after the evaluated left operand is grayed. A condition
        // whose anchor is not a binary expression with a right operand adds no range.
        if (curInstruction instanceof final PhpConditionInstructionImpl conditionInstruction) {
          if (PhpPsiUtil.unparenthesize(currAnchor) instanceof BinaryExpression binaryExpression && binaryExpression.getRightOperand() != null) {
            if (binaryExpression.getLeftOperand() instanceof ParenthesizedExpression ||
                binaryExpression.getRightOperand() instanceof ParenthesizedExpression) {
              // A FALSE part settles && and a TRUE part settles ||, so that is the value which
              // cuts off the rest of the expression.
              final var unreachableHint = binaryExpression.getOperationType() == PhpTokenTypes.opAND ? DfaHint.FALSE : DfaHint.TRUE;
              // Narrowing applies only to the branch the settling value rules out: the true branch
              // of && or the false branch of ||.
              if (unreachableHint == DfaHint.FALSE && conditionInstruction.getResult() ||
                  unreachableHint == DfaHint.TRUE && !conditionInstruction.getResult()) {

                // For example, in ($a && $b) && $c with $a hinted FALSE, the search returns $a.
                // The grayed range then runs from the end of $a to the end of the whole
                // expression.
                var lastReachable = findLastAlwaysReachableCondition(hints, binaryExpression.getLeftOperand(), unreachableHint);
                if (lastReachable != null) {
                  unreachable.add(TextRange.create(lastReachable.condition.getTextRange().getEndOffset(),
                                                   binaryExpression.getTextRange().getEndOffset()));

                  // The narrower range replaces the default right-operand range below.
                  continue;
                }

                lastReachable = findLastAlwaysReachableCondition(hints, binaryExpression.getRightOperand(), unreachableHint);
                if (lastReachable != null) {
                  unreachable.add(TextRange.create(lastReachable.condition.getTextRange().getEndOffset(),
                                                   binaryExpression.getTextRange().getEndOffset()));
                  continue;
                }
              }
            }
            // Default for a condition: gray out its whole right operand.
            unreachable.add(binaryExpression.getRightOperand().getTextRange());
          }
        }
        else {
          // For other instructions, the whole anchor element is grayed.
          unreachable.add(currAnchor.getTextRange());
        }
      }
    }
    return mergeRanges(unreachable);
  }

  /**
   * Sorts the ranges and folds each one into the last merged range when they intersect. For
   * example, 2..6 and 4..9 become 2..9. An empty input yields an empty list.
   */
  private static @NotNull Collection<TextRange> mergeRanges(@NotNull final Collection<TextRange> ranges) {
    if (ranges.isEmpty()) {
      return Collections.emptyList();
    }
    final List<TextRange> sortedRanges = ranges.stream().sorted(TextRangeUtil.RANGE_COMPARATOR).toList();
    List<TextRange> mergedRanges = new ArrayList<>();

    for (TextRange curr : sortedRanges) {
      final TextRange last = ContainerUtil.getLastItem(mergedRanges);
      if (last != null && last.intersects(curr)) {
        mergedRanges.remove(mergedRanges.size() - 1);
        mergedRanges.add(last.union(curr));
      }
      else {
        mergedRanges.add(curr);
      }
    }
    return mergedRanges;
  }

  /**
   * Returns the innermost sub-condition, searched left to right, after which the rest of the
   * expression cannot be evaluated, or null when none is found. A sub-condition qualifies when its
   * hint equals unreachableHint.
   */
  private static @Nullable LastReachableConditionDescriptor findLastAlwaysReachableCondition(final Map<PsiElement, DfaHint> hints,
                                                                                             PsiElement condition,
                                                                                             final DfaHint unreachableHint) {
    // Hints are keyed by unparenthesized elements, so parentheses are stripped before the lookup.
    condition = PhpPsiUtil.unparenthesize(condition);
    if (condition == null) {
      return null;
    }

    DfaHint hint = hints.get(condition);
    if (hint == unreachableHint) {
      return new LastReachableConditionDescriptor(hint, condition);
    }

    if (condition instanceof BinaryExpression binaryExpression) {
      if (binaryExpression.getOperationType() == PhpTokenTypes.opOR || binaryExpression.getOperationType() == PhpTokenTypes.opAND) {
        var left = findLastAlwaysReachableCondition(hints, binaryExpression.getLeftOperand(), unreachableHint);
        // With && and FALSE, or || and TRUE, a settled left side settles the whole, so graying
        // starts right after it.
        if (left != null && binaryExpression.getOperationType() == (unreachableHint == DfaHint.FALSE ? PhpTokenTypes.opAND : PhpTokenTypes.opOR)) {
          return left;
        }

        // With the other operator, both sides must match the hint. The whole binary expression is
        // then the last reachable condition.
        if (left != null && binaryExpression.getOperationType() == (unreachableHint == DfaHint.FALSE ? PhpTokenTypes.opOR : PhpTokenTypes.opAND)) {
          var right = findLastAlwaysReachableCondition(hints, binaryExpression.getRightOperand(), unreachableHint);
          if (right != null) {
            return new LastReachableConditionDescriptor(unreachableHint, binaryExpression);
          }
        }
      }
    }

    return null;
  }

  /**
   * Delegates to the inspection but injects the frame state. The walk stops at instructions before
   * the start instruction, so frame values stand in for everything computed earlier.
   */
  private static @Nullable PhpConditionAlreadyCheckedInspection.PhpStateCompatibilityDescriptor getAlreadyCheckedInstruction(
    @NotNull final PhpConditionInstruction instruction,
    @NotNull final PsiElement condition,
    @NotNull final PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state,
    @NotNull final PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> stateFromStackFrame,
    @NotNull final PhpInstruction startInstruction,
    final boolean startFromSelf) {

    return PhpConditionAlreadyCheckedInspection.getAlreadyCheckedInstruction(instruction, condition, state, startFromSelf, (processor) -> {
      processor.setInjectedState(stateFromStackFrame);
      processor.setConditionToStop((anotherInstruction) -> {
        return anotherInstruction.num() < startInstruction.num();
      });
    });
  }

  /**
   * Only properties that convert to a state become entries, so the result may be shorter than the
   * input or empty.
   */
  private static @NotNull List<PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState>> createInitialStates(@NotNull Project project,
                                                                                                                           List<DbgpProperty> stackFrameProperties) {
    List<PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState>> variableDfaStates = new ArrayList<>();
    for (DbgpProperty stackFrameProperty : stackFrameProperties) {
      final PhpDfaBasedTypeState state = createDFAStateFromXdebugValue(project, stackFrameProperty);
      if (state != null) {
        final String encoding = PhpDebugUtil.getDebugOutputEncoding(project);
        PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> variableDfaState =
          new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<>(stackFrameProperty.getFullName(encoding, false).substring(1), state);
        variableDfaStates.add(variableDfaState);
      }
    }
    return variableDfaStates;
  }

  /**
   * Returns null for values Xdebug trimmed, uninitialized variables and unsupported kinds; the
   * caller then leaves that variable out of the analysis.
   */
  private static @Nullable PhpDfaBasedTypeState createDFAStateFromXdebugValue(@NotNull Project project,
                                                                              @NotNull DbgpProperty property) {
    XdebugValue.ValueDescriptor value = XdebugValue.getValue(project, property);
    if (value.isTrimmed()) {
      return null;
    }
    if (!property.isInitialized()) {
      return null;
    }
    if (property.isObject()) {
      // Objects become a class-equality state built from their presentable value.
      return PhpDfaBaseStateConditionDFAnalyzer.PhpClassEqualToState.createClassEqualInstance(project, XdebugValue.getPresentableValue(project, property), false);
    }
    else if (property.isNull()) {
      return PhpDfaBasedTypeState.NULL;
    }
    else if (property.isArray()) {
      return PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker.IS_ARRAY_CHECK;
    }
    else if (property.isString() || property.isBoolean() || property.isNumber()) {
      // Scalars map to primitive type checks; a type with no checker yields null.
      Collection<String> primitiveTypeCheckerTypeFromName = PhpTypeConditionDFAnalyzer.getPrimitiveTypeCheckerTypeFromName(XdebugValue.calculateType(project, property));
      if (!primitiveTypeCheckerTypeFromName.isEmpty()) {
        final String xdebugValueStr = value.value();
        XdebugStackFramePrimitiveOperandDescriptor operandDescriptor =
          new XdebugStackFramePrimitiveOperandDescriptor(xdebugValueStr,
                                                         property,
                                                         PhpLanguageLevel.current(project));

        PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckByStrictComparison typeState =
          new PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckByStrictComparison(primitiveTypeCheckerTypeFromName, operandDescriptor, false, true);

        // An integer value also fixes a range. For example, 5 gives the range 5..5, combined with
        // the strict-comparison state.
        Integer intValue = operandDescriptor.getIntValue();
        if (intValue != null) {
          PhpDfaBasedTypeState rangeState = PhpDfaBaseStateConditionDFAnalyzer.createRangeState(new Range<>(intValue, intValue));
          return new PhpExhaustiveDelegateState("State with int range", rangeState, typeState);
        }

        return typeState;
      }
    }

    return null;
  }

  /**
   * The hint that settled the expression, and the element after whose end graying starts.
   */
  private record LastReachableConditionDescriptor(DfaHint hint, PsiElement condition) {
  }

  /**
   * Carries the breakpoint element and its scope holder out of the read action.
   */
  private record BreakPointDescriptor(PsiElement elementUnderBreakPoint,
                                      PhpScopeHolder scopeHolder) {
  }

  /**
   * Creates the assist and, if a connection exists, disposes it when that connection reports
   * DISCONNECTED. The listener then removes itself so it does not fire again.
   */
  public static XdebugDfaAssist createDfaAssist(@NotNull PhpDebugProcess<XdebugConnection> process) {
    XDebugSession session = process.getSession();
    XdebugDfaAssist assist = new XdebugDfaAssist(session.getProject());
    XdebugConnection connection = process.getConnection();
    if (connection != null) {
      connection.addListener(new ConnectionListener<PhpDebugConnection>() {
        @Override
        public void statusChanged(@NotNull PhpDebugConnection changedConnection, @NotNull ConnectionStatus status) {
          if (status == ConnectionStatus.DISCONNECTED) {
            Disposer.dispose(assist);
            changedConnection.removeListener(this);
          }
        }
      });
    }
    return assist;
  }

  /**
   * Switches off both the inlay and gray-out settings for the application and disposes this
   * assist.
   */
  private final class DisableXdebugDfaAssistAction extends AnAction {

    private DisableXdebugDfaAssistAction() {
      super(PhpBundle.message("action.DisableXdebugDfaAssist.text"),
            PhpBundle.message("action.DisableXdebugDfaAssist.description"),
            AllIcons.Actions.Cancel);
    }

    @Override
    public void actionPerformed(@NotNull final AnActionEvent e) {
      PhpApplicationDebugConfiguration.State settings = PhpApplicationDebugConfiguration.getInstance().getState();
      settings.setEnableDfaAssist(false);
      settings.setEnableDfaAssistGrayMode(false);

      Disposer.dispose(XdebugDfaAssist.this);
    }
  }

  /**
   * Maps the two setting flags to a mode: both on gives BOTH, only inlays gives INLAYS, only
   * gray-out gives GRAY_OUT, and neither gives NONE.
   */
  private static AssistMode fromSettings() {
    var settings = PhpApplicationDebugConfiguration.getInstance().getState();
    if (settings.isEnableDfaAssist() && settings.isEnableDfaAssistGrayMode()) {
      return AssistMode.BOTH;
    }
    else if (settings.isEnableDfaAssist()) {
      return AssistMode.INLAYS;
    }
    else if (settings.isEnableDfaAssistGrayMode()) {
      return AssistMode.GRAY_OUT;
    }

    return AssistMode.NONE;
  }
}
