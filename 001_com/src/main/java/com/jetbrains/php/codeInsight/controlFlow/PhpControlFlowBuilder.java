/*
 * Turns the PSI of one PhpScopeHolder into a flat list of control-flow instructions. It visits the
 * holder's children in source order and links each new instruction after the previous one. Most
 * expression visitors do not emit an access at once; they leave a pending "current value", and the
 * enclosing visitor flushes it with the access kind it knows (read, write, isset, unset and so
 * on). Branches are built as a host instruction followed by a true and a false condition
 * instruction, while stacks hold the targets for break, continue, catch, finally and short-circuit
 * jumps. Temporary marker instructions give join points a handle before their position is known.
 * build() splices the markers out, numbers the rest and wraps them in a PhpControlFlowImpl.
 */
package com.jetbrains.php.codeInsight.controlFlow;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.containers.Stack;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCatchConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessConstantInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessDynamicVariableInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessFieldByVariableInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessFieldInObjectContextInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpArrayAccessInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpBaseCaseConditionInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpBreakContinueInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpCallInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpCaseConditionInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpCatchConditionInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpClassConstantAccessInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpClassDeclarationInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpConditionInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpConstantDeclarationInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpConstructorCallInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpEntryPointInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpEvalInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpExitPointInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpFinallyEndInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpFinallyHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpFinallyHostInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpFirstClassCallableInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpForLoopHostInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpForeachHostInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpFunctionDeclarationInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpGotoLabelDefinitionInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpHostInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpImplicitPromotedFieldAssignmentInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpIncludeInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpInterruptScriptInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpInterruptibleInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpLinearInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpLoopHostInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpNullSafeDerefConditionInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpReturnInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpStatementInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpThrowInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpTryInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpVariableDocDeclarationInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpYieldInstructionImpl;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpReferenceContributor;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Finally;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.PhpDefaultMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpDefine;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpEval;
import com.jetbrains.php.lang.psi.elements.PhpExit;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpGoto;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPrintExpression;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpThrow;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.RWAccess;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.elements.impl.MemberReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.MultiassignmentExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpEvalImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpYieldImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Visit methods not overridden here keep the behaviour of PhpRecursiveElementVisitor; the
 * overrides that call super rely on it to visit nested elements before they act.
 */
public class PhpControlFlowBuilder extends PhpRecursiveElementVisitor {
  /**
   * Used only to warn when a StackOverflowError aborts a build.
   */
  private static final Logger LOG = Logger.getInstance(PhpControlFlowBuilder.class);
  /**
   * Elements already visited ahead of an assignment's value (see getAssignmentDependency).
   * shouldProcess skips an element only while it is the top of this stack, compared by identity,
   * so every push must be paired with a pop around the visit.
   */
  private final Stack<PsiElement> myAlreadyComputedAssignmentDependency = new Stack<>();
  /**
   * Closures met while lastInstruction is null (after a return, throw or exit) cannot hang off a
   * preceding instruction; build() attaches them to the entry instruction instead, in insertion
   * order and without duplicates.
   */
  private final Collection<Function> myClosures = new LinkedHashSet<>();
  /**
   * Compared against call names so that assert(...) is modelled as a branch whose false side ends
   * the script.
   */
  private static final String ASSERT_FUNCTION = "assert";

  /**
   * Only records the scope and creates its entry instruction; nothing is visited until build().
   */
  public PhpControlFlowBuilder(@NotNull PhpScopeHolder scopeHolder) {
    myScopeHolder = scopeHolder;
    myEntryInstruction = new PhpEntryPointInstructionImpl(scopeHolder);
  }

  /**
   * Also consulted during the visit: closures inside a method capture $this, and property hook
   * contents are skipped when the holder is a constructor.
   */
  private final PhpScopeHolder myScopeHolder;
  /**
   * Every non-marker instruction in the order it was added; build() numbers each one by its index
   * here, so this order defines instruction numbers.
   */
  private final List<PhpInstruction> instructions = new ArrayList<>();
  /**
   * Markers added during the visit, in order; build() splices each one out of the graph and then
   * disposes of it.
   */
  private final List<PhpMarkerInstruction> myMarkerInstructions = new SmartList<>();
  /**
   * One entry per enclosing loop or switch, innermost last; a break or continue with level N
   * selects the N-th entry from the end.
   */
  private final List<BreakContinueTarget> myBreakContinueTargetList = new SmartList<>();
  /**
   * Catch-condition hosts of every enclosing try, outer try first, one per catch clause. Calls,
   * includes, evals, constructor calls and throws receive a copy of the current content.
   */
  private final List<PhpHostInstruction> myCatchMatchingList = new SmartList<>();
  /**
   * Finally blocks of the enclosing try statements, the innermost one last.
   */
  private final @NotNull SmartList<@NotNull PhpFinallyInstructionsBlock> myFinallyBlocks = new SmartList<>();
  /**
   * Finally host of each finally body currently being visited; addInstruction tags every new
   * instruction with the innermost one.
   */
  private final Stack<PhpFinallyHostInstruction> myContainingFinallyHostInstructions = new Stack<>();

  /**
   * note the null values are allowed
   */
  private final Stack<@Nullable PhpInstructionImpl> myTrueTargets = new Stack<>();
  /**
   * Pushed and popped together with myTrueTargets. A null top, pushed by assignments, makes a
   * short-circuit operand jump to its own out marker instead of an enclosing condition's branch.
   */
  private final Stack<@Nullable PhpInstructionImpl> myFalseTargets = new Stack<>();
  /**
   * Host of each for loop whose initial expressions are being visited; addInstruction reports
   * every real instruction to the top one.
   */
  private final Stack<PhpForLoopHostInstructionImpl> myForLoopHostInstructions = new Stack<>();

  /**
   * Label name to its definition instruction, filled as labels are visited, so a goto finds an
   * entry only when its label comes earlier in the source. Created lazily.
   */
  private Map<String, PhpGotoLabelDefinitionInstructionImpl> myLabelToDefinitionInstruction = null;
  /**
   * Forward gotos waiting for their label, as markers keyed by label name. Created lazily.
   */
  private MultiMap<String, PhpMarkerInstruction> myLabelToGotoInstruction = null;

  /**
   * Element whose access instruction is still pending. The visitors of variables, constant
   * references, field references and array accesses store themselves here. The enclosing visitor
   * then emits the access through resetCurrentValue with the kind it knows, for example
   * WRITE_ACCESS for an assignment target.
   */
  @Nullable
  private PhpPsiElement myCurrentValue = null;
  /**
   * Access imposed by an enclosing construct such as isset, empty or a coalesce condition. Nested
   * bases, like the array in $a['k'] or the object in $o->p, are flushed with it instead of
   * READ_ACCESS. Null means none.
   */
  @Nullable
  private PhpAccessInstruction.Access myParentAccess = null;
  /**
   * True when the pending value is the result of an expression whose own access was already
   * emitted, such as an assignment target or a parenthesised or unary operand. A reset with
   * resetExpressionsResults false, as done at statement end, then emits nothing for a variable,
   * field or array access.
   */
  private boolean myCurrentValueIsExpressionResult = false;
  /**
   * When non-null, a second access emitted for a variable with a readable name right after the
   * main one; cleared by every reset.
   */
  private PhpAccessInstruction.Access myCurrentValuePostAccess = null;

  /**
   * Instruction that the next one is joined after. Null means the flow is interrupted: the next
   * added instruction gets no predecessor from here and is reachable only through explicit joins.
   */
  @Nullable
  protected PhpInstructionImpl lastInstruction = null;
  private final PhpEntryPointInstructionImpl myEntryInstruction;
  private final PhpExitPointInstructionImpl myExitInstruction = new PhpExitPointInstructionImpl();

  //this is out marker for top-most chain of member references
  private final Stack<NullSafeMarkerOutInfo> myTopmostNullSafeMemberReferenceOutMarker = new Stack<>();
  //out markers of the member references currently being processed, one per member reference
  private final ArrayDeque<PhpInstructionImpl> myNullSafeMemberReferencesOutMarkers = new ArrayDeque<>();

  /**
   * Visits the scope holder once and returns the finished flow. A StackOverflowError on deeply
   * nested code yields an empty flow instead of propagating.
   */
  public PhpControlFlow build() {
    // Added first, so the entry becomes instruction 0 and precedes everything visited.
    addInstruction(myEntryInstruction);
    try {
      // In a constructor, promoted parameters are read and implicitly assigned to their fields
      // before the body's instructions.
      if (myScopeHolder instanceof Method && ((Method)myScopeHolder).getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
        addImplicitPromotedFieldAssignments((Method)myScopeHolder);
      }
      // A short property hook's arrow expression is made the pending value as a non-result. If it
      // is a variable, constant, field or array access, the first reset that follows emits its
      // access.
      if (myScopeHolder instanceof PhpPropertyHook && ((PhpPropertyHook)myScopeHolder).isShort()) {
        PsiElement argument = FunctionImpl.getShortArrowArgument((PhpPropertyHook)myScopeHolder);
        if (argument instanceof PhpPsiElement) {
          setCurrentValue((PhpPsiElement)argument, false);
        }
      }
      // Only the children are visited, not the holder, so the holder's own visit method (for
      // example visitPhpFunction for a closure) is not applied to it.
      myScopeHolder.acceptChildren(this);
    }
    catch (StackOverflowError e) {
      // return an empty flow
      if (myScopeHolder.getContainingFile().getVirtualFile() != null) {
        LOG.warn("SOE when trying to build control flow on " + myScopeHolder.getName() +
                 " in " + myScopeHolder.getContainingFile().getVirtualFile().getPath());
      }
      // The empty flow has no instructions at all, not even entry and exit.
      return new PhpControlFlowImpl(PhpControlFlowImpl.EMPTY);
    }
    // Closures collected while the flow was interrupted hang off the entry instruction.
    myClosures.forEach(myEntryInstruction::addClosureAfter);

    // In a short arrow function the body expression is left pending as a non-result, for example
    // $x in fn() => $x. No enclosing visitor flushes it, so it is read here, just before the exit.
    if (!myCurrentValueIsExpressionResult && myCurrentValue instanceof PhpExpression &&
        isShortArrowFunctionArgument((PhpExpression)myCurrentValue)) {
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    // The exit is joined after the last instruction unless that instruction is unreachable (see
    // addInstruction).
    addInstruction(myExitInstruction);
    // Splices markers out in the order they were added. Each predecessor is pointed at the
    // marker's successor, and the successor takes those predecessors. Successors are rewritten in
    // place on the predecessor instructions, so a marker that leads to another marker collapses
    // once both have been processed.
    for (PhpMarkerInstruction curInstruction : myMarkerInstructions) {
      final Collection<PhpInstruction> predInstructions = curInstruction.getPredecessors();
      // A marker listed among its own predecessors would otherwise be passed on to the successor
      // as a predecessor.
      predInstructions.remove(curInstruction);

      final PhpInstructionImpl successor = curInstruction.getSuccessor();

      // Out markers of if, switch and conditional expressions carry the condition instructions
      // that meet there; the real successor inherits them.
      if (successor != null && (curInstruction instanceof PhpIfOutMarkerInstruction || curInstruction instanceof PhpSwitchOutMarkerInstruction || curInstruction instanceof PhpConditionalExpressionOutMarker)) {
        successor.addAmbiguousInstructions(curInstruction.getAmbiguousConditionsInstructions());
      }

      for (PhpInstruction predInstruction : predInstructions) {
        // An unreachable predecessor loses its successor instead of gaining an edge to the real
        // one, and it is also left out of the successor's predecessors below.
        PhpInstructionImpl newSuccessor = ((PhpInstructionImpl)predInstruction).isUnreachable() ? null : successor;
        ((PhpInstructionImpl)predInstruction).replaceSuccessor(curInstruction, newSuccessor);
        ((PhpInstructionImpl)predInstruction).setFinallyHostInstruction(curInstruction.getContainingBlockFinallyHostInstruction());
      }
      if (successor != null) {
        // The successor takes the finally host recorded on the marker, as the predecessors did
        // above.
        successor.setFinallyHostInstruction(curInstruction.getContainingBlockFinallyHostInstruction());
        successor.getPredecessors().remove(curInstruction);
        final List<PhpInstruction> predecessorsToAdd =
          ContainerUtil.filter(predInstructions, predecessor -> !((PhpInstructionImpl)predecessor).isUnreachable());
        successor.getPredecessors().addAll(predecessorsToAdd);
        // A foreach out marker tells its host where the loop exits to. When the loop array is a
        // named variable and a foreach host is among the reachable predecessors (the
        // zero-iteration edge), the successor records that skipped-loop predecessor together with
        // the array name.
        if (curInstruction instanceof PhpForeachOutInstruction) {
          ((PhpForeachOutInstruction)curInstruction).myHost.addOutInstruction(successor);
          if (((PhpForeachOutInstruction)curInstruction).getArrayName() != null) {
            PhpInstruction skippedLoopForeachHostInstruction = ContainerUtil.find(predecessorsToAdd, PhpForeachHostInstructionImpl.class::isInstance);
            if (skippedLoopForeachHostInstruction != null) {
              successor.setSkipLoopPredecessor(
                new PhpSkippedLoopInstruction(skippedLoopForeachHostInstruction, ((PhpForeachOutInstruction)curInstruction).getArrayName()));
            }
          }
        }
      }
      // Clears the marker's own edges so it keeps no references into the graph.
      curInstruction.dispose();
    }
    myMarkerInstructions.clear();

    // Numbers follow the instruction list, so markers use no numbers; for a flow of entry, one
    // read and exit these get 0, 1 and 2.
    for (int i = 0; i < instructions.size(); i++) {
      ((PhpInstructionImpl)instructions.get(i)).myNumber = i;
    }

    return new PhpControlFlowImpl(instructions.toArray(new PhpInstruction[0]));
  }

  /**
   * For each promoted parameter, in parameter order: a read of the parameter variable, then the
   * implicit field assignment. Other parameters add nothing.
   */
  private void addImplicitPromotedFieldAssignments(Method method) {
    for (Parameter parameter : method.getParameters()) {
      if (parameter.isPromotedField()) {
        addInstruction(new PhpAccessVariableInstructionImpl(parameter, parameter.getName(), PhpAccessInstruction.Access.READ_ACCESS));
        addInstruction(new PhpImplicitPromotedFieldAssignmentInstructionImpl(parameter));
      }
    }
  }

  /**
   * Makes the following code unreachable from the current point until a jump target is added or
   * lastInstruction is set explicitly.
   */
  protected void interruptFlow() {
    lastInstruction = null;
  }

  /**
   * Central append. It links the instruction after the previous one, files it in the marker list
   * or the real list, and tags it with the enclosing finally host.
   */
  protected void addInstruction(@NotNull PhpInstructionImpl instruction) {
    // An exit point is not joined after an unreachable instruction, so dead code gains no edge to
    // the exit; every other instruction kind is joined even after an unreachable one.
    if (lastInstruction != null && (!(instruction instanceof PhpExitPointInstruction) || !lastInstruction.isUnreachable())) {
      lastInstruction.join(instruction);
    }
    lastInstruction = instruction;

    if (instruction instanceof PhpMarkerInstruction) {
      myMarkerInstructions.add((PhpMarkerInstruction)instruction);
    }
    else {
      instructions.add(instruction);
      // Only while a for loop's initial expressions are visited is this stack non-empty; each real
      // instruction is then reported to that loop's host.
      if (!myForLoopHostInstructions.isEmpty()) {
        myForLoopHostInstructions.peek().setInitialEdgesToSkipInFirstPass(instruction);
      }
    }
    // Inside a finally body every added instruction, marker or not, records the innermost finally
    // host.
    if (!myContainingFinallyHostInstructions.isEmpty()) {
      instruction.setFinallyHostInstruction(myContainingFinallyHostInstructions.peek());
    }
  }

  /**
   * Emits the statement instruction that heads a statement's instructions, before any of its
   * parts.
   */
  private PhpStatementInstruction addStatementInstruction(@NotNull final Statement statement) {
    PhpStatementInstructionImpl statementInstruction = new PhpStatementInstructionImpl(statement);
    addInstruction(statementInstruction);
    return statementInstruction;
  }

  /**
   * Joins the last instruction to the given one and interrupts the flow; the given instruction itself is not added to the graph here,
   * see {@link #addInstruction(PhpInstructionImpl)}.
   */
  private void jump(@NotNull final PhpInstructionImpl endInstruction) {
    // Without a current instruction there is nothing to join, and the flow is already interrupted.
    if (lastInstruction != null) {
      // An unreachable last instruction is not linked to the target, but the flow is interrupted
      // either way.
      if (!lastInstruction.isUnreachable()) {
        lastInstruction.join(endInstruction);
      }
      interruptFlow();
    }
  }

  /**
   * Drops the innermost target; every loop or switch visitor calls this once at its end to match
   * its push.
   */
  private void popBreakContinueTargets() {
    myBreakContinueTargetList.remove(myBreakContinueTargetList.size() - 1);
  }

  /**
   * The statement is kept so break and continue can record their target and compare its offset
   * with an enclosing try.
   */
  private void pushBreakContinueTargets(@NotNull Statement statement,
                                        @NotNull PhpMarkerInstruction breakTarget,
                                        @NotNull PhpMarkerInstruction continueTarget) {
    myBreakContinueTargetList.add(new BreakContinueTarget(statement, breakTarget, continueTarget));
  }

  /**
   * The asserts require the true and false roles to match the instructions' results, so swapped
   * arguments fail when assertions are enabled.
   */
  private void pushConditionTargets(@NotNull PhpConditionInstructionImpl trueTarget, @NotNull PhpConditionInstructionImpl falseTarget) {
    assert trueTarget.getResult();
    assert !falseTarget.getResult();
    doPushConditionTargets(trueTarget, falseTarget);
  }

  /**
   * Accepts nulls, which visitPhpAssignmentExpression pushes to hide outer targets.
   */
  private void doPushConditionTargets(@Nullable PhpInstructionImpl trueTarget, @Nullable PhpInstructionImpl falseTarget) {
    myTrueTargets.push(trueTarget);
    myFalseTargets.push(falseTarget);
  }

  private void popConditionTargets() {
    myTrueTargets.pop();
    myFalseTargets.pop();
  }

  /**
   * Flushes the pending value without an assigned value attached.
   */
  private void resetCurrentValue(@NotNull final PhpAccessInstruction.Access access, final boolean resetExpressionsResults) {
    resetCurrentValue(access, null, resetExpressionsResults);
  }

  /**
   * Emits the access instruction for the pending value and clears it. A variable with a readable
   * name gives a variable access, one with an unreadable name a dynamic access, and a named
   * non-built-in constant a constant access. A field gives a field access, and an array access
   * with an index gives an array access. Anything else emits nothing.
   */
  private void resetCurrentValue(@NotNull PhpAccessInstruction.Access access, PsiElement assignedValue, final boolean resetExpressionsResults) {
    // A plain read of an element that PhpWorkaroundUtil.isReadReference reports as a reference
    // becomes READ_REF_ACCESS.
    if (myCurrentValue != null && (access == PhpAccessInstruction.Access.READ_ACCESS && PhpWorkaroundUtil.isReadReference(myCurrentValue))) {
      access = PhpAccessInstruction.Access.READ_REF_ACCESS;
    }
    if (myCurrentValue instanceof Variable) {
      Variable variable = (Variable)myCurrentValue;
      if (variable.canReadName()) {
        CharSequence variableName = variable.getNameCS();
        // For a pending expression result the main access is emitted only when the caller forces
        // it.
        if (!myCurrentValueIsExpressionResult || resetExpressionsResults) {
          addInstruction(new PhpAccessVariableInstructionImpl(variable, variableName, access, assignedValue));
        }
        if (myCurrentValuePostAccess != null) {
          addInstruction(new PhpAccessVariableInstructionImpl(variable, variableName, myCurrentValuePostAccess, assignedValue));
        }
      }
      else {
        // Dynamic variables are emitted even when the pending value is an expression result.
        addInstruction(new PhpAccessDynamicVariableInstructionImpl(variable, access));
      }
    }
    else if (myCurrentValue instanceof ConstantReference) {
      final ConstantReference constantReference = (ConstantReference)myCurrentValue;
      final CharSequence constantName = constantReference.getNameCS();
      // Constants with an empty or built-in name emit nothing, and the expression-result flag is
      // not checked for constants.
      if (!StringUtil.isEmpty(constantName) && !PhpLangUtil.isBuiltInConstant(constantName)) {
        addInstruction(new PhpAccessConstantInstructionImpl(constantReference, access, constantName));
      }
    }
    else if (myCurrentValue instanceof FieldReference) {
      final FieldReference fieldReference = (FieldReference)myCurrentValue;
      CharSequence fieldName = StringUtil.notNullize(fieldReference.getName());
      if (!myCurrentValueIsExpressionResult || resetExpressionsResults) {
        final PhpExpression reference = fieldReference.getClassReference();
        // A ClassReference qualifier gives a field access in object context with no variable. Any
        // other qualifier gives a field access by variable, and the variable name is set only for
        // a plain variable qualifier: $o in $o->p, but null for f()->p.
        if (reference instanceof ClassReference) {
          addInstruction(new PhpAccessFieldInObjectContextInstructionImpl(fieldName, fieldReference, access));
        }
        else {
          final CharSequence variableName = reference instanceof Variable ? ((Variable)reference).getNameCS() : null;
          addInstruction(new PhpAccessFieldByVariableInstructionImpl(fieldName, variableName, fieldReference, access));
        }
      }
    }
    else if (myCurrentValue instanceof ArrayAccessExpression) {
      final ArrayAccessExpression accessExpression = (ArrayAccessExpression)myCurrentValue;
      final PsiElement value = accessExpression.getValue();
      // The array name is set only for a plain variable base: $a in $a[1], null for f()[1]. An
      // access without an index, as in $a[] = 1, emits nothing here.
      final CharSequence variableName = value instanceof Variable ? ((Variable)value).getNameCS() : null;
      final ArrayIndex arrayIndex = accessExpression.getIndex();
      if (arrayIndex != null && (!myCurrentValueIsExpressionResult || resetExpressionsResults)) {
        addInstruction(new PhpArrayAccessInstructionImpl(variableName, arrayIndex.getValue(), accessExpression, access));
      }
    }
    // After any reset nothing is pending and the flag reads true, so a second reset in a row emits
    // nothing.
    myCurrentValue = null;
    myCurrentValueIsExpressionResult = true;
    myCurrentValuePostAccess = null;
  }

  /**
   * Resets current value with weaker access condition:
   * <br/>parent access if it is set
   * <br/>OR
   * <br/>the given access otherwise
   */
  private void resetCurrentValueWeak(@NotNull final PhpAccessInstruction.Access access) {
    // Used for array bases and array literal values, so in isset($a['k']) the base $a is also
    // recorded with ISSET_ACCESS.
    resetCurrentValue(myParentAccess == null ? access : myParentAccess, true);
  }

  /**
   * Default flush: expression results are emitted again, so an explicit context access is always
   * recorded.
   */
  private void resetCurrentValue(@NotNull final PhpAccessInstruction.Access access) {
    resetCurrentValue(access, true);
  }

  /**
   * Statement-end flush that skips expression results. In "$a = 1;" only the write is recorded,
   * while a bare "$a;" still yields a read.
   */
  private void resetCurrentValueAfterStatement() {
    resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS, false);
  }

  /**
   * Only replaces the pending element; whatever was pending before is dropped without an
   * instruction.
   */
  private void setCurrentValue(@Nullable PhpPsiElement psiElement, boolean expressionResult) {
    myCurrentValue = psiElement;
    myCurrentValueIsExpressionResult = expressionResult;
  }

  /**
   * Visits the doc comment following the given element, if any.
   */
  private void processFollowingDocComment(@Nullable PsiElement element) {
    // The first following sibling doc comment is visited, so @var tags placed after foreach
    // variables or case labels produce declaration instructions.
    if (element != null) {
      PhpDocComment docComment = (PhpDocComment)PhpPsiUtil.findNextSiblingOfAnyType(element, PhpDocStubElementTypes.DOC_COMMENT);
      if (docComment != null) {
        docComment.accept(this);
      }
    }
  }

  @Nullable
  private BreakContinueTarget getBreakContinueTarget(@Nullable PsiElement argument) {
    // Parentheses around the level are stripped, and a level that is not a constant integer falls
    // back to 1, the innermost target.
    while (argument instanceof ParenthesizedExpression) {
      argument = ((ParenthesizedExpression)argument).getArgument();
    }

    if (argument != null) {
      final Integer arg = PhpCodeInsightUtil.toInt(argument);
      if (arg == null) {
        return getBreakContinueTarget(1);
      }
      return getBreakContinueTarget(arg.intValue());
    }
    return getBreakContinueTarget(1);
  }

  @Nullable
  private BreakContinueTarget getBreakContinueTarget(int number) {
    // Levels below 1 count as 1, and a level deeper than the enclosing loops and switches gives
    // null. With three targets, level 2 picks index 1, the middle one, and level 4 gives null.
    if (number < 1) {
      number = 1;
    }
    if (number > myBreakContinueTargetList.size()) {
      return null;
    }
    return myBreakContinueTargetList.get(myBreakContinueTargetList.size() - number);
  }

  @NotNull
  private Map<String, PhpGotoLabelDefinitionInstructionImpl> getLabelToDefinitionInstructionMap() {
    // Both label maps are created on first use, so code without goto allocates neither.
    if (myLabelToDefinitionInstruction == null) {
      myLabelToDefinitionInstruction = new HashMap<>();
    }
    return myLabelToDefinitionInstruction;
  }

  @NotNull
  private MultiMap<String, PhpMarkerInstruction> getLabelToGotoInstructionMap() {
    if (myLabelToGotoInstruction == null) {
      myLabelToGotoInstruction = new MultiMap<>();
    }
    return myLabelToGotoInstruction;
  }

  @Override
  public void visitPhpClass(PhpClass clazz) {
    // A nested class declaration becomes one declaration instruction; its body is not visited.
    if (!shouldProcess(clazz)) {
      return;
    }

    addInstruction(createClassDeclarationInstruction(clazz));
  }

  @Override
  public void visitPhpNamespace(PhpNamespace namespace) {
    if (!shouldProcess(namespace)) {
      return;
    }
    //namespace contents are not added to this flow
  }

  /**
   * A closure contributes accesses for the variables it captures and is attached to the current
   * instruction. A named function declared inside becomes one declaration instruction. Neither
   * body is visited here.
   */
  @Override
  public void visitPhpFunction(Function function) {
    if (!shouldProcess(function)) {
      return;
    }

    if (function.isClosure()) {
      // variables captured by the closure are registered as accesses in the enclosing flow
      for (Variable variable : getUsedVariables(function, myScopeHolder)) {
        // Each captured variable is visited and flushed with the access that
        // PhpCodeInsightUtil.getAccess reports for it.
        if (variable != null) {
          variable.accept(this);
          resetCurrentValue(PhpCodeInsightUtil.getAccess(variable));
        }
      }
      // The closure is attached to the instruction before it; in unreachable code it waits in
      // myClosures for the entry instruction.
      if (lastInstruction != null) {
        lastInstruction.addClosureAfter(function);
      }
      else {
        myClosures.add(function);
      }
    }
    else {
      addInstruction(createFunctionDeclarationInstruction(function));
    }
  }

  /**
   * For a short arrow function the captured variables are computed from its body. For other
   * closures they come from PhpPsiUtil.getUsedVariables, and when the outer scope is a method, the
   * first $this found in the closure is added as well.
   */
  @NotNull
  public static Collection<Variable> getUsedVariables(@NotNull Function closure, PhpScopeHolder scopeHolder) {
    if (FunctionImpl.isShortArrowFunction(closure)) {
      return getVariablesUsedInShortArrowFunction(closure, scopeHolder);
    }
    List<Variable> usedVariables = new ArrayList<>(PhpPsiUtil.getUsedVariables(closure));

    if (scopeHolder instanceof Method) {
      // Returning false stops the walk, so at most one $this is added however often it occurs.
      PsiTreeUtil.processElements(closure, element -> {
        if (element instanceof Variable && PhpLangUtil.isThisReference(element)) {
          usedVariables.add((Variable)element);
          return false;
        }
        return true;
      });
    }

    return usedVariables;
  }

  @NotNull
  private static Collection<Variable> getVariablesUsedInShortArrowFunction(@NotNull Function function, PhpScopeHolder outerScope) {
    List<Variable> usedVariables = new ArrayList<>();
    Set<String> assignedVariables = new HashSet<>();
    for (Variable var : PsiTreeUtil.findChildrenOfType(function, Variable.class)) {
      String name = var.getName();
      if (StringUtil.isNotEmpty(name)) {
        if (getParentClosuresParameterNames(var, outerScope).contains(name)) {
          continue;
        }
        if (isAssignedVariable(var)) {
          assignedVariables.add(name);
        }
        else if (!assignedVariables.contains(name)) {
          usedVariables.add(var);
        }
      }
    }
    return usedVariables;
  }

  /**
   * True only for the direct left-hand side of an assignment; the $x in $x[1] = 2 has an array
   * access as parent and does not count.
   */
  private static boolean isAssignedVariable(Variable v) {
    PsiElement parent = v.getParent();
    return parent instanceof AssignmentExpression && ((AssignmentExpression)parent).getVariable() == v;
  }

  /**
   * Collects the parameter names of every closure or anonymous-class method enclosing the anchor,
   * walking outward from each one found and stopping at outerScope. Duplicate names collapse in
   * the set.
   */
  public static Collection<String> getParentClosuresParameterNames(@NotNull PsiElement anchor, PhpScopeHolder outerScope) {
    Set<String> parameterNames = new HashSet<>();
    @Nullable Function shortArrowFunctionParent = null;
    //noinspection AssignmentUsedAsCondition
    while ((shortArrowFunctionParent = getOuterClosureFunction(ObjectUtils.notNull(shortArrowFunctionParent, anchor), outerScope)) != null) {
      for (Parameter parameter : shortArrowFunctionParent.getParameters()) {
        parameterNames.add(parameter.getName());
      }
    }
    return parameterNames;
  }

  /**
   * False for functions that are not methods and for methods of named classes.
   */
  private static boolean isMethodOfAnonymousClass(Function function) {
    PhpClass containingClass = function instanceof Method ? ((Method)function).getContainingClass() : null;
    return containingClass != null && containingClass.isAnonymous();
  }

  /**
   * Nearest enclosing closure or anonymous-class method of the anchor, or null once the search
   * reaches outerScope.
   */
  @Nullable
  private static Function getOuterClosureFunction(PsiElement anchor, PhpScopeHolder outerScope) {
    return PhpPsiUtil.getParentByCondition(
      anchor,
      element -> element instanceof Function && (((Function)element).isClosure() || isMethodOfAnonymousClass((Function) element)),
      element -> element == outerScope);
  }

  @Override
  public void visitPhpUseList(PhpUseList useList) {
    if (!shouldProcess(useList)) {
      return;
    }
    //use lists are not added to this flow
  }

  @Override
  public void visitPhpConstant(Constant constant) {
    // A define() call has all its children visited, so its arguments are read; a const declaration
    // visits only its value. Both then add the declaration instruction after the value.
    if (!shouldProcess(constant)) {
      return;
    }
    if (constant instanceof PhpDefine) {
      constant.acceptChildren(this);
    }
    else {
      PsiElement value = constant.getValue();
      if (value != null) {
        value.accept(this);
      }
    }
    addInstruction(new PhpConstantDeclarationInstructionImpl(constant));
  }

  /**
   * The exit argument is read first; interrupt() then ends the flow at the exit instruction, so
   * code after exit is unreachable.
   */
  @Override
  public void visitPhpExit(PhpExit exitExpression) {
    if (!shouldProcess(exitExpression)) {
      return;
    }
    PhpPsiElement argument = exitExpression.getArgument();
    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    interrupt();
  }

  /**
   * The included path is read, then the include is added as an interruptible instruction carrying
   * the in-scope catch hosts and the innermost finally host.
   */
  @Override
  public void visitPhpInclude(Include include) {
    if (!shouldProcess(include)) {
      return;
    }
    PhpPsiElement argument = include.getArgument();
    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    addInterruptibleInstruction(new PhpIncludeInstructionImpl(include, getCatchMatchingListCopy(), getTopFinallyBlockInstruction()));
  }

  /**
   * Each eval parameter is read in order before the interruptible eval instruction.
   */
  @Override
  public void visitPhpEval(PhpEval element) {
    if (!shouldProcess(element)) {
      return;
    }
    for (PsiElement parameter : ((PhpEvalImpl)element).getParameters()) {
      parameter.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    addInterruptibleInstruction(new PhpEvalInstructionImpl(element, getCatchMatchingListCopy(), getTopFinallyBlockInstruction()));
  }

  /**
   * Each argument is visited with ISSET_ACCESS as parent access, so the argument itself and its
   * nested bases, like $a in isset($a['k']), are recorded with ISSET_ACCESS.
   */
  @Override
  public void visitPhpIsset(PhpIsset issetExpression) {
    if (!shouldProcess(issetExpression)) {
      return;
    }
    for (final PhpExpression variable : issetExpression.getVariables()) {
      if (variable != null) {
        withParentAccess(PhpAccessInstruction.Access.ISSET_ACCESS,
                         () -> {
                           variable.accept(this);
                           resetCurrentValue(PhpAccessInstruction.Access.ISSET_ACCESS);
                         });
      }
    }
  }

  /**
   * The parent access is set for the duration of r and then set to null, not to any earlier value,
   * whether r finishes or throws.
   */
  private void withParentAccess(PhpAccessInstruction.Access access, Runnable r) {
    myParentAccess = access;
    try {
      r.run();
    }
    finally {
      myParentAccess = null;
    }
  }

  /**
   * Like isset, but the arguments and their bases are recorded with LIGHT_READ_ACCESS.
   */
  @Override
  public void visitPhpEmpty(PhpEmpty emptyExpression) {
    if (!shouldProcess(emptyExpression)) {
      return;
    }
    for (final PhpExpression variable : emptyExpression.getVariables()) {
      if (variable != null) {
        withParentAccess(PhpAccessInstruction.Access.LIGHT_READ_ACCESS,
                         () -> {
                           variable.accept(this);
                           resetCurrentValue(PhpAccessInstruction.Access.LIGHT_READ_ACCESS);
                         });
      }
    }
  }

  /**
   * The printed value is read; print itself adds no instruction.
   */
  @Override
  public void visitPhpPrint(PhpPrintExpression printExpression) {
    if (!shouldProcess(printExpression)) {
      return;
    }
    PhpPsiElement argument = printExpression.getArgument();
    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }
  }

  /**
   * The inner expression is read, then left pending as an expression result. The statement-end
   * flush skips it, but an explicit reset reads it again, as for the argument in foo(($x)).
   */
  @Override
  public void visitPhpParenthesizedExpression(ParenthesizedExpression expression) {
    if (!shouldProcess(expression)) {
      return;
    }
    PhpPsiElement argument = expression.getArgument();
    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    setCurrentValue(argument, true);
  }

  /**
   * The operand is visited once in every case; what follows depends on the operator's element
   * type.
   */
  @Override
  public void visitPhpUnaryExpression(UnaryExpression expr) {
    if (!shouldProcess(expr)) {
      return;
    }
    PhpPsiElement value = expr.getValue();
    if (value != null) {
      value.accept(this);

      IElementType expressionType = expr.getNode().getElementType();
      // Postfix form, $i++: visiting the operand again makes the variable visitor flush the first
      // pending copy as a read, and the second copy is written. Nothing is left pending
      // afterwards.
      if (expressionType == PhpElementTypes.POSTFIX_EXPRESSION) {
        value.accept(this);
        resetCurrentValue(PhpAccessInstruction.Access.WRITE_ACCESS);
        return;
      }
      else if (expressionType == PhpElementTypes.INFIX_WRITE_EXPRESSION) {
        resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
        value.accept(this);
        resetCurrentValue(PhpAccessInstruction.Access.WRITE_ACCESS);
      }
      else {
        // Any other unary operator only reads its operand.
        resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
      }
    }
    setCurrentValue(value, true);
  }

  @Override
  public void visitPhpBinaryExpression(BinaryExpression expression) {
    if (!shouldProcess(expression)) {
      return;
    }
    final IElementType type = expression.getOperationType();
    // Logical && / and, and || / or get branches; every other operator evaluates both operands in
    // sequence.
    if (PhpLangUtil.isShortCircuitAndOperator(type)) {
      processShortCircuitExpression(expression, false);
    }
    else if (PhpLangUtil.isShortCircuitOrOperator(type)) {
      processShortCircuitExpression(expression, true);
    }
    else if (type == PhpTokenTypes.opCOALESCE) {
      final PsiElement trueVariant = expression.getLeftOperand();
      final PsiElement falseVariant = expression.getRightOperand();
      processTrueFalseExpression(trueVariant, PhpAccessInstruction.Access.ISSET_ACCESS, null, falseVariant);
    }
    else if (type != null) { // just simple binary expression without short-circuits
      final PsiElement leftOperand = expression.getLeftOperand();
      final PsiElement rightOperand = expression.getRightOperand();
      // For $x == FOO the constant access comes before the read of $x; for $x == $y the order
      // stays left to right.
      if (PhpTokenTypes.tsCOMPARE_OPS.contains(type) &&
          PhpPsiUtil.unparenthesize(leftOperand) instanceof Variable &&
          !(PhpPsiUtil.unparenthesize(rightOperand) instanceof Variable)) {
        // comparison of a variable with a non-variable: process the non-variable operand first
        process(rightOperand, leftOperand);
      }
      else {
        process(leftOperand, rightOperand);
      }
    }
  }

  /**
   * Each operand that exists is visited and read before the next one.
   */
  private void process(PsiElement leftOperand, PsiElement rightOperand) {
    if (leftOperand != null) {
      leftOperand.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }
    if (rightOperand != null) {
      rightOperand.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }
  }

  /**
   * Builds the branch for && (trueBranchFirst false) or || (true). The left operand's conditions
   * are pushed as targets while it is visited, so nested short-circuits jump straight to them.
   * After the host, the condition that alone decides the result jumps to the enclosing target of
   * the same polarity when one is on the stack, otherwise to binaryOut. The other condition leads
   * into the right operand.
   */
  public void processShortCircuitExpression(@NotNull BinaryExpression expression, boolean trueBranchFirst) {
    PhpMarkerInstruction binaryOut = new PhpMarkerInstruction();
    final PsiElement leftOperand = expression.getLeftOperand();
    PhpHostInstructionImpl conditionHost = createHostInstruction(expression);
    PhpConditionInstructionImpl trueConditionInstruction = createTrueConditionInstruction(leftOperand);
    PhpConditionInstructionImpl falseConditionInstruction = createFalseConditionInstruction(leftOperand, trueConditionInstruction);
    pushConditionTargets(trueConditionInstruction, falseConditionInstruction);
    if (leftOperand != null) {
      leftOperand.accept(this);
    }
    resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    popConditionTargets();

    addInstruction(conditionHost);
    addInstruction(trueBranchFirst ? trueConditionInstruction : falseConditionInstruction);
    // For if ($a && $b), the false condition of $a jumps directly to the if's false condition and
    // skips $b entirely.
    Stack<PhpInstructionImpl> firstBranch = trueBranchFirst ? myTrueTargets : myFalseTargets;
    if (!firstBranch.empty() && firstBranch.peek() != null) {
      jump(firstBranch.peek());
    }
    else {
      jump(binaryOut);
    }
    // Restarts from the host so the second condition becomes another branch out of it.
    lastInstruction = conditionHost;
    PhpConditionInstructionImpl shortCircuitInstruction = trueBranchFirst ? falseConditionInstruction : trueConditionInstruction;
    addInstruction(shortCircuitInstruction);

    final PsiElement rightOperand = expression.getRightOperand();
    if (rightOperand != null) {
      rightOperand.accept(this);
    }

    // The condition that leads into the right operand records which operand it guards.
    shortCircuitInstruction.setShortCircuitRightOperand(rightOperand);

    resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    addInstruction(binaryOut);
  }

  @Override
  public void visitPhpTernaryExpression(TernaryExpression expression) {
    if (!shouldProcess(expression)) {
      return;
    }
    final PhpPsiElement condition = expression.getCondition();
    final PhpPsiElement trueVariant = expression.getTrueVariant();
    final PhpPsiElement falseVariant = expression.getFalseVariant();

    // A short ternary ($a ?: $b) has no true variant, so its true branch goes straight to the out
    // marker.
    processTrueFalseExpression(condition, PhpAccessInstruction.Access.READ_ACCESS, expression.isShort() ? null : trueVariant, falseVariant);
  }

  public void processTrueFalseExpression(@Nullable PsiElement condition,
                                         @NotNull PhpAccessInstruction.Access conditionAccess,
                                         @Nullable PsiElement trueVariant,
                                         @Nullable PsiElement falseVariant) {
    // Delegates with a callback that does nothing.
    processTrueFalseExpression(condition, conditionAccess, trueVariant, falseVariant, () -> { });
  }

  /**
   * Builds condition ? true : false with the condition's two outcomes pushed as targets. The
   * condition is read with conditionAccess, which also serves as the parent access while it is
   * visited. A null variant lets its branch run straight into the out marker. The callback runs
   * after the false variant, only when one exists; ??= uses it to write its target.
   */
  private void processTrueFalseExpression(@Nullable PsiElement condition,
                                          @NotNull PhpAccessInstruction.Access conditionAccess,
                                          @Nullable PsiElement trueVariant,
                                          @Nullable PsiElement falseVariant, Runnable falseVariantCallback) {
    PhpMarkerInstruction ternaryOut = new PhpConditionalExpressionOutMarker();
    PhpHostInstructionImpl conditionHost = createHostInstruction(condition);
    PhpConditionInstructionImpl trueConditionInstruction = createTrueConditionInstruction(condition);
    PhpConditionInstructionImpl falseConditionInstruction = createFalseConditionInstruction(condition, trueConditionInstruction);
    pushConditionTargets(trueConditionInstruction, falseConditionInstruction);
    if (condition != null) {
      // The parent access is cleared to null afterwards, not restored.
      myParentAccess = conditionAccess;
      condition.accept(this);
      resetCurrentValue(conditionAccess);
      myParentAccess = null;
    }
    popConditionTargets();

    addInstruction(conditionHost);
    addInstruction(trueConditionInstruction);
    if (trueVariant != null) {
      trueVariant.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    jump(ternaryOut);
    // The false branch starts again from the host.
    lastInstruction = conditionHost;
    addInstruction(falseConditionInstruction);
    if (falseVariant != null) {
      falseVariant.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
      falseVariantCallback.run();
    }

    addInstruction(ternaryOut);

    // The two conditions are marked ambiguous only when both branches reach the out marker. In $a
    // ? $b : throw new E() the throw interrupts the false branch, leaving one predecessor and no
    // marking.
    if (ternaryOut.getPredecessors().size() > 1) {
      ternaryOut.addAmbiguousInstructions(Arrays.asList(trueConditionInstruction, falseConditionInstruction));
    }
  }

  @Override
  public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
    if (!shouldProcess(expression)) {
      return;
    }
    // Only the first PhpTypeAnalyserVisitor.MAX_ARRAY_VALUES elements are visited; later ones add
    // no instructions. Keys are read, and values are flushed with the parent access if one is set,
    // otherwise read.
    ArrayCreationExpressionImpl.children(expression).limit(PhpTypeAnalyserVisitor.MAX_ARRAY_VALUES).forEach(child -> {
      final IElementType childType = child.getNode().getElementType();
      if (PhpElementTypes.HASH_ARRAY_ELEMENT == childType) {
        final PsiElement key = PhpPsiUtil.getChildOfType(child, PhpElementTypes.ARRAY_KEY);
        if (key != null) {
          key.accept(this);
          resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
        }
        final PsiElement value = PhpPsiUtil.getChildOfType(child, PhpElementTypes.ARRAY_VALUE);
        if (value != null) {
          value.accept(this);
          resetCurrentValueWeak(PhpAccessInstruction.Access.READ_ACCESS);
        }
      }
      else if (PhpElementTypes.ARRAY_VALUE == childType) {
        child.accept(this);
        resetCurrentValueWeak(PhpAccessInstruction.Access.READ_ACCESS);
      }
    });
  }

  @Override
  public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
    if (!shouldProcess(expression)) {
      return;
    }
    // The base is flushed with the parent access, or read if none is set, and then the index is
    // read. The whole access stays pending as a non-result, so the enclosing visitor picks its
    // access, such as a write in $a[$i] = 1.
    final PsiElement value = expression.getValue();
    if (value != null) {
      value.accept(this);
      resetCurrentValueWeak(PhpAccessInstruction.Access.READ_ACCESS);
    }
    final ArrayIndex arrayIndex = expression.getIndex();
    acceptArgumentExpression(arrayIndex);
    setCurrentValue(expression, false);
  }

  @Override
  public void visitPhpFieldReference(FieldReference fieldReference) {
    if (!shouldProcess(fieldReference)) {
      return;
    }
    // The field itself stays pending, so the enclosing visitor decides whether it is read or
    // written.
    processNullSafeCapableMemberReference(fieldReference, () -> visitFieldClassReference(fieldReference), () -> {
      setCurrentValue(fieldReference, false);
    });
  }

  private void visitFieldClassReference(FieldReference fieldReference) {
    // Elements after the qualifier, such as a dynamic field name, are visited before the
    // qualifier, and only the qualifier is flushed here.
    PhpPsiElement classReference = fieldReference.getClassReference();
    if (classReference != null) {
      //process all PsiElements after the class reference
      for (PhpPsiElement nextPsiSibling = classReference.getNextPsiSibling();
           nextPsiSibling != null;
           nextPsiSibling = nextPsiSibling.getNextPsiSibling()) {
        nextPsiSibling.accept(this);
      }

      classReference.accept(this);

      //the class reference is read with the parent access unless that access is missing or a write
      PhpAccessInstruction.Access access =
        (myParentAccess == null || myParentAccess.isWrite() || myParentAccess.isWriteRef())
        ? PhpAccessInstruction.Access.READ_ACCESS
        : myParentAccess;
      // For $o->p = 1 the parent access is null, so $o is read; inside isset($o->p) it gets
      // ISSET_ACCESS.
      resetCurrentValue(access);
    }
  }

  /**
   * Wraps the visit of any member reference. A plain -> only visits the qualifier and the rest,
   * between markers. A ?-> adds a host after the qualifier, with a not-null branch through the
   * rest and a null branch that skips it. The null branch lands after the outermost member
   * reference whose qualifier chain contains this one, so in $a?->b->c() a null $a also skips
   * calling c().
   */
  private void processNullSafeCapableMemberReference(MemberReference reference,
                                                     Runnable visitClassReference,
                                                     Runnable visitRestOfReference) {
    PhpMarkerInstruction t = new PhpMarkerInstruction(reference);
    // Every member reference, null-safe or not, pushes its own out marker, so peekFirst yields the
    // marker of the outermost member reference being visited.
    myNullSafeMemberReferencesOutMarkers.addLast(t);
    PhpPsiElement classReference = reference.getClassReference();
    PhpHostInstructionImpl ifConditionHost = createHostInstruction(classReference);

    boolean isNullSafeDeref = ((MemberReferenceImpl)reference).isNullSafeDereference();

    boolean outerMarkerIsMine = false;
    // A ?-> reference opens a new chain unless it already belongs to the chain of an enclosing ?->
    // reference. Only the opener owns the chain's out marker and adds it later.
    if (isNullSafeDeref) {
      if (myTopmostNullSafeMemberReferenceOutMarker.isEmpty() ||
          !myTopmostNullSafeMemberReferenceOutMarker.peek().myApplicableMemberReferences.contains(reference)) {
        outerMarkerIsMine = true;
        myTopmostNullSafeMemberReferenceOutMarker.push(NullSafeMarkerOutInfo.create(reference));
      }
    }

    PhpIfOutMarkerInstruction nullSafeCheckSucceedOutMarker = new PhpIfOutMarkerInstruction();
    PhpConditionInstructionImpl notNullInstruction = new PhpNullSafeDerefConditionInstructionImpl(classReference, true);
    PhpConditionInstructionImpl nullInstruction = new PhpNullSafeDerefConditionInstructionImpl(classReference, false);
    setInverseInstruction(notNullInstruction, nullInstruction);

    // While the qualifier is visited, its not-null and null conditions are the branch targets, so
    // a short-circuit inside the qualifier can jump to them.
    if (isNullSafeDeref) {
      pushConditionTargets(notNullInstruction, nullInstruction);
    }

    visitClassReference.run();

    if (isNullSafeDeref) {
      popConditionTargets();

      addInstruction(ifConditionHost);
      addInstruction(notNullInstruction);
    }

    visitRestOfReference.run();

    if (isNullSafeDeref) {
      PhpIfOutMarkerInstruction currenRefOut = myTopmostNullSafeMemberReferenceOutMarker.peek().myMarker;

      if (outerMarkerIsMine) {
        // this is a topmost null-safe member reference in a chain
        jump(currenRefOut);
      }
      else {
        jump(nullSafeCheckSucceedOutMarker);
      }

      // The null branch starts from the host, after the not-null path was closed by the jump
      // above.
      lastInstruction = ifConditionHost;
      addInstruction(nullInstruction);

      if (outerMarkerIsMine) {
        addInstruction(currenRefOut);
        myTopmostNullSafeMemberReferenceOutMarker.pop();
      }
      else {
        addInstruction(nullSafeCheckSucceedOutMarker);
      }

      // addInstruction just linked the null condition to this out marker. That predecessor entry
      // is dropped and the join below adds the null condition's real target.
      lastInstruction.getPredecessors().remove(nullInstruction);
      PhpInstructionImpl containingRefOut = Objects.requireNonNull(myNullSafeMemberReferencesOutMarkers.peekFirst());
      // Prefers the outermost reference's marker when this reference is in its qualifier chain;
      // otherwise it uses the chain's out marker.
      PhpInstructionImpl outInstructionOnNullSafeFalse = containsInMemberReferenceChain(containingRefOut.getAnchor(), reference) ? containingRefOut : currenRefOut;
      nullInstruction.join(outInstructionOnNullSafeFalse);
    }
    // The marker pushed at the start is last in the deque again here, because nested references
    // remove their own before returning.
    addInstruction(Objects.requireNonNull(myNullSafeMemberReferencesOutMarkers.pollLast()));
  }

  /**
   * Check if the child <code>child</code> is somewhere in the <code>anchor</code> chain.
   *
   * @param anchor top of the chain <code>xxx.foo.bar.child</code>
   * @param child  traversal to the top stops once we reach this element
   * @return true if <code>child</code> is the class reference of a member reference in the <code>anchor</code> chain, otherwise false
   */
  private static boolean containsInMemberReferenceChain(PsiElement anchor, MemberReference child) {
    // For anchor $a->b->c and child $a->b the first step already matches; for an unrelated child
    // the walk ends at $a, which is not a member reference.
    PsiElement ref = anchor;
    while (ref instanceof MemberReference) {
      if (((MemberReference)ref).getClassReference() == child) {
        return true;
      }
      ref = ((MemberReference)ref).getClassReference();
    }
    return false;
  }

  @Override
  public void visitPhpElement(PhpPsiElement element) {
    // Inside a constructor, elements within a property hook are skipped entirely, so hook bodies
    // add nothing to the constructor's flow.
    if (isInsidePropertyHook(element)) {
      return;
    }

    super.visitPhpElement(element);
  }

  @Override
  public void visitPhpMethodReference(MethodReference reference) {
    if (!shouldProcess(reference)) {
      return;
    }
    // The method-name element after the qualifier (unless it is the argument list) and then the
    // qualifier are read first. The arguments and the call instruction follow, all inside the
    // null-safe wrapper.
    ParameterList parameterList = reference.getParameterList();

    PhpPsiElement classReference = reference.getClassReference();
    processNullSafeCapableMemberReference(reference, () -> visitMethodClassReference(
                                            classReference, element -> element != parameterList),
                                          () -> {
                                            if (parameterList != null) {
                                              parameterList.accept(this);
                                            }
                                            processCall(reference);
                                          });
  }

  @Override
  public void visitPhpCallableMethod(PhpCallableMethod reference) {
    // First-class callable $o->m(...): the qualifier side is read as for a call, but an opening
    // parenthesis is not treated as the name, and only the callable instruction is added, no call.
    if (!shouldProcess(reference)) {
      return;
    }
    visitMethodClassReference(reference.getClassReference(), element -> !PhpPsiUtil.isOfType(element, PhpTokenTypes.chLPAREN));
    addInstruction(new PhpFirstClassCallableInstructionImpl(reference));
  }

  /**
   * Visits at most the one element right after the qualifier, and only if isIdentifier accepts it,
   * then the qualifier; both are read. A null qualifier adds nothing.
   */
  private void visitMethodClassReference(@Nullable PhpPsiElement classReference, Condition<@NotNull PsiElement> isIdentifier) {
    if (classReference == null) {
      return;
    }
    PhpPsiElement nextPsiSibling = classReference.getNextPsiSibling();
    if (nextPsiSibling != null && isIdentifier.value(nextPsiSibling)) {
      nextPsiSibling.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }
    classReference.accept(this);
    resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
  }

  @Override
  public void visitPhpClassConstantReference(ClassConstantReference constantReference) {
    // Every element after the qualifier is read, then the qualifier, as with $obj in $obj::FOO,
    // and then the class constant access instruction.
    if (!shouldProcess(constantReference)) {
      return;
    }

    final PhpExpression classReference = constantReference.getClassReference();
    if (classReference != null) {
      for (PhpPsiElement nextPsiSibling = classReference.getNextPsiSibling();
           nextPsiSibling != null;
           nextPsiSibling = nextPsiSibling.getNextPsiSibling()) {
        nextPsiSibling.accept(this);
        resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
      }
    }
    acceptArgumentExpression(classReference);
    addInstruction(new PhpClassConstantAccessInstructionImpl(constantReference));
  }

  @Override
  public void visitPhpStatement(Statement statement) {
    // The statement instruction comes first, then its parts, then the flush that skips expression
    // results.
    addStatementInstruction(statement);
    super.visitPhpStatement(statement);
    resetCurrentValueAfterStatement();
  }

  /**
   * False unless the scope holder is a constructor; then true when an enclosing property hook is
   * found before the search reaches a constructor.
   */
  private boolean isInsidePropertyHook(PsiElement statement) {
    Condition<PsiElement> isConstructor = element -> element instanceof Method
                                                     && ((Method)element).getMethodType(false) == Method.MethodType.CONSTRUCTOR;
    if (!isConstructor.value(myScopeHolder)) {
      return false;
    }

    return PhpPsiUtil.getParentByCondition(statement, false, PhpPropertyHook.INSTANCEOF, isConstructor) != null;
  }

  /**
   * Lays out: statement, condition, host, then the true condition with the then-branch and a jump
   * to the out marker. From the host the false condition follows, and each elseif's condition,
   * host and branches chain on the previous false condition. The else body runs on the last false
   * condition, and all paths meet at the out marker.
   */
  public void visitPhpIf(If ifStatement) {
    addStatementInstruction(ifStatement);
    PhpIfOutMarkerInstruction ifOutInstruction = new PhpIfOutMarkerInstruction();
    final PhpPsiElement condition = ifStatement.getCondition();

    PhpHostInstructionImpl ifConditionHost = createHostInstruction(condition);
    PhpConditionInstructionImpl trueIfConditionInstruction = createTrueConditionInstruction(condition);
    PhpConditionInstructionImpl falseIfConditionInstruction = createFalseConditionInstruction(condition, trueIfConditionInstruction);
    pushConditionTargets(trueIfConditionInstruction, falseIfConditionInstruction);

    // if(cond). cond registered before conditional host
    if (condition != null) {
      condition.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }
    popConditionTargets();

    // The host is added after the condition's own instructions, so both branches start after the
    // condition is fully evaluated.
    addInstruction(ifConditionHost);

    // if(cond) { true branch }
    addInstruction(trueIfConditionInstruction);
    final Statement thenStatement = ifStatement.getStatement();
    if (thenStatement != null) {
      thenStatement.accept(this);
    }
    // A then-branch ending in return or throw leaves no current instruction, so the jump adds no
    // edge.
    jump(ifOutInstruction);

    // else-if
    lastInstruction = ifConditionHost;
    addInstruction(falseIfConditionInstruction);

    final ElseIf[] elseIfBranches = ifStatement.getElseIfBranches();
    for (final ElseIf elseIfBranch : elseIfBranches) {
      final PhpPsiElement elseIfCondition = elseIfBranch.getCondition();

      // } else if(elseIf cond) {
      PhpHostInstructionImpl elseIfConditionHost = createHostInstruction(elseIfCondition);
      PhpConditionInstructionImpl trueElseIfConditionInstruction = createTrueConditionInstruction(elseIfCondition);
      PhpConditionInstructionImpl falseElseIfConditionInstruction =
        createFalseConditionInstruction(elseIfCondition, trueElseIfConditionInstruction);
      pushConditionTargets(trueElseIfConditionInstruction, falseElseIfConditionInstruction);
      if (elseIfCondition != null) {
        elseIfCondition.accept(this);
        resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
      }
      popConditionTargets();

      addInstruction(elseIfConditionHost);
      addInstruction(trueElseIfConditionInstruction);
      // elseIf branch body
      final Statement elseIfThenStatement = elseIfBranch.getStatement();
      if (elseIfThenStatement != null) {
        elseIfThenStatement.accept(this);
      }
      jump(ifOutInstruction);

      // The next elseif, or the else, continues from this elseif's false condition.
      lastInstruction = elseIfConditionHost;
      addInstruction(falseElseIfConditionInstruction);
    }
    // else
    final Else elseBranch = ifStatement.getElseBranch();
    if (elseBranch != null) {
      final PhpPsiElement elseStatement = elseBranch.getStatement();
      if (elseStatement != null) {
        elseStatement.accept(this);
      }
    }
    // Without an else, the last false condition reaches the out marker directly.
    addInstruction(ifOutInstruction);

    // Only the outer if's true/false pair is recorded as ambiguous, not the elseif conditions, and
    // only when at least two paths meet.
    if (ifOutInstruction.getPredecessors().size() > 1) {
      ifOutInstruction.addAmbiguousInstructions(Arrays.asList(trueIfConditionInstruction, falseIfConditionInstruction));
    }
  }

  public void visitPhpFor(For forStatement) {
    addStatementInstruction(forStatement);
    final PhpMarkerInstruction loopBeginInstruction = new PhpMarkerInstruction();
    final PhpMarkerInstruction loopEndInstruction = new PhpMarkerInstruction();
    final PhpMarkerInstruction continueTargetInstruction = new PhpMarkerInstruction();
    PhpMarkerInstruction forOutInstruction = new PhpMarkerInstruction();

    // break leaves through forOutInstruction; continue goes to the marker before the repeated
    // expressions, so $i++ still runs.
    pushBreakContinueTargets(forStatement, forOutInstruction, continueTargetInstruction);

    final PhpForLoopHostInstructionImpl conditionHost = new PhpForLoopHostInstructionImpl(forStatement);
    final PhpPsiElement[] initialExpressions = forStatement.getInitialExpressions();
    // The host is on the stack only while the initial expressions are visited, so only their
    // instructions are reported to it.
    myForLoopHostInstructions.push(conditionHost);
    for (PhpPsiElement e : initialExpressions) {
      e.accept(this);
      // Initial expressions are flushed like statements, so $i = 0 records just the write.
      resetCurrentValueAfterStatement();
    }
    myForLoopHostInstructions.pop();

    addInstruction(loopBeginInstruction);
    final PhpPsiElement[] conditionalExpressions = forStatement.getConditionalExpressions();
    PhpConditionInstructionImpl trueConditionInstruction = null;
    PhpConditionInstructionImpl falseConditionInstruction = null;
    // Only the last conditional expression gets condition instructions: in for (; $a, $b; ) both
    // are read in order but the branch tests $b. All of them are visited with the targets pushed.
    boolean conditionExists = conditionalExpressions.length > 0;
    if (conditionExists) {
      @NotNull
      PhpPsiElement condition = conditionalExpressions[conditionalExpressions.length - 1];
      trueConditionInstruction = createTrueConditionInstruction(condition);
      falseConditionInstruction = createFalseConditionInstruction(condition, trueConditionInstruction);
    }
    if (conditionExists) {
      pushConditionTargets(trueConditionInstruction, falseConditionInstruction);
    }
    for (PhpPsiElement e : conditionalExpressions) {
      e.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }
    // With no condition there is no host and no false branch, so the out marker is reached only
    // through break.
    if (conditionExists) {
      popConditionTargets();
      addInstruction(conditionHost);
      addInstruction(trueConditionInstruction);
    }

    final Statement loopBody = forStatement.getStatement();
    if (loopBody != null) {
      loopBody.accept(this);
    }
    final PhpPsiElement[] repeatedExpressions = forStatement.getRepeatedExpressions();
    // The host records the last instruction of an iteration: the body's last when there are no
    // repeated expressions, otherwise the last repeated expression's. It is null when that part
    // ended in break or return.
    if (repeatedExpressions.length == 0) {
      conditionHost.setLastRepeatedExpression(lastInstruction);
    }
    addInstruction(continueTargetInstruction);

    for (PhpPsiElement e : repeatedExpressions) {
      e.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }
    if (repeatedExpressions.length > 0) {
      conditionHost.setLastRepeatedExpression(lastInstruction);
    }

    // The loop end jumps back to the begin marker, which precedes the condition.
    addInstruction(loopEndInstruction);
    jump(loopBeginInstruction);

    // The false condition from the host leads out of the loop.
    if (conditionExists) {
      lastInstruction = conditionHost;
      addInstruction(falseConditionInstruction);
    }
    addInstruction(forOutInstruction);

    popBreakContinueTargets();
  }


  public void visitPhpWhile(While whileStatement) {
    addStatementInstruction(whileStatement);
    final PhpMarkerInstruction loopBeginInstruction = new PhpMarkerInstruction();
    final PhpMarkerInstruction loopEndInstruction = new PhpMarkerInstruction();
    final PhpMarkerInstruction whileOutInstruction = new PhpMarkerInstruction();
    // continue targets the begin marker, so the condition is evaluated again; break leaves through
    // whileOutInstruction, which the false condition also reaches.
    pushBreakContinueTargets(whileStatement, whileOutInstruction, loopBeginInstruction);

    addInstruction(loopBeginInstruction);

    final PhpPsiElement condition = whileStatement.getCondition();
    // Uses a loop host rather than a plain host, unlike if and for.
    PhpHostInstructionImpl conditionHost = createLoopHostInstruction(whileStatement);
    PhpConditionInstructionImpl trueConditionInstruction = createTrueConditionInstruction(condition);
    PhpConditionInstructionImpl falseConditionInstruction = createFalseConditionInstruction(condition, trueConditionInstruction);
    pushConditionTargets(trueConditionInstruction, falseConditionInstruction);

    if (condition != null) {
      condition.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }
    popConditionTargets();

    addInstruction(conditionHost);
    addInstruction(trueConditionInstruction);

    final Statement whileBody = whileStatement.getStatement();
    if (whileBody != null) {
      whileBody.accept(this);
    }

    addInstruction(loopEndInstruction);
    jump(loopBeginInstruction);

    lastInstruction = conditionHost;
    addInstruction(falseConditionInstruction);
    addInstruction(whileOutInstruction);

    popBreakContinueTargets();
  }

  public void visitPhpDoWhile(DoWhile doWhileStatement) {
    addStatementInstruction(doWhileStatement);
    final PhpMarkerInstruction loopBeginInstruction = new PhpMarkerInstruction();
    final PhpMarkerInstruction doWhileOutInstruction = new PhpMarkerInstruction();
    final PhpMarkerInstruction whileConditionStartMarker = new PhpMarkerInstruction();
    // The body runs once before any condition. continue jumps to the marker before the condition,
    // and the true condition jumps back to the body's start.
    pushBreakContinueTargets(doWhileStatement, doWhileOutInstruction, whileConditionStartMarker);

    addInstruction(loopBeginInstruction);

    final Statement doWhileBody = doWhileStatement.getStatement();
    if (doWhileBody != null) {
      doWhileBody.accept(this);
    }
    final PhpPsiElement condition = doWhileStatement.getCondition();
    PhpHostInstructionImpl conditionHost = createLoopHostInstruction(doWhileStatement);
    PhpConditionInstructionImpl trueConditionInstruction = createTrueConditionInstruction(condition);
    PhpConditionInstructionImpl falseConditionInstruction = createFalseConditionInstruction(condition, trueConditionInstruction);
    pushConditionTargets(trueConditionInstruction, falseConditionInstruction);
    addInstruction(whileConditionStartMarker);
    if (condition != null) {
      condition.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }
    popConditionTargets();
    addInstruction(conditionHost);
    addInstruction(trueConditionInstruction);
    jump(loopBeginInstruction);
    lastInstruction = conditionHost;
    addInstruction(falseConditionInstruction);
    addInstruction(doWhileOutInstruction);

    popBreakContinueTargets();
  }

  @Override
  public void visitPhpForeach(ForeachStatement foreachStatement) {
    addStatementInstruction(foreachStatement);
    final PhpMarkerInstruction loopBeginInstruction = new PhpMarkerInstruction();
    final PhpMarkerInstruction loopEndInstruction = new PhpMarkerInstruction();

    PsiElement array = PhpWorkaroundUtil.getForeachArray(foreachStatement);
    PhpForeachOutInstruction foreachOutInstruction = createForeachOutInstruction(array);
    // continue targets loopEndInstruction, so it passes through the end host like a normal
    // iteration; break leaves through the out marker.
    pushBreakContinueTargets(foreachStatement, foreachOutInstruction, loopEndInstruction);

    // The iterated expression is read once, before the loop begin, not on every iteration.
    if (array != null) {
      array.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    addInstruction(loopBeginInstruction);
    PhpForeachHostInstructionImpl foreachHost = new PhpForeachHostInstructionImpl(foreachStatement);
    foreachOutInstruction.setForeachHost(foreachHost);
    addInstruction(foreachHost);
    // Unless the array is known to be non-empty, the host also leads straight to the out marker
    // for the zero-iteration case; build() uses that edge for the skipped-loop predecessor.
    if (!nonEmptyArray(array)) {
      jump(foreachOutInstruction);
    }

    lastInstruction = foreachHost;

    // Every reference child other than the array is a key or value target, written in order. For
    // foreach ($a as $k => &$v), $k gets WRITE_ACCESS and $v WRITE_REF_ACCESS when
    // isForeachKeyOrValueAssignedByReference holds for it.
    final List<PhpReference> keys = PhpPsiUtil.getChildren(foreachStatement, PhpReference.INSTANCEOF);
    for (final PhpReference key : keys) {
      if (key != array) {
        key.accept(this);
        resetCurrentValue(getForeachKeyValueAccessTypeByPrevSibling(key));
      }
    }
    // A doc comment after the last target is visited, so a @var there declares a type for it.
    if (!keys.isEmpty()) {
      processFollowingDocComment(keys.get(keys.size() -1));
    }
    if (array != null) {
      addInstruction(new PhpForeachStartHostInstructionImpl(array));
    }

    final Statement loopBodyStatement = foreachStatement.getStatement();
    if (loopBodyStatement != null) {
      loopBodyStatement.accept(this);
    }

    addInstruction(loopEndInstruction);
    PhpHostInstructionImpl foreachHostEnd = new PhpForeachEndHostInstructionImpl(foreachStatement);
    addInstruction(foreachHostEnd);
    jump(loopBeginInstruction);

    // The out marker follows the end host, so leaving after the last iteration passes the end
    // host.
    lastInstruction = foreachHostEnd;
    addInstruction(foreachOutInstruction);

    popBreakContinueTargets();
  }

  /**
   * Known non-empty only for a call to the function range (not a method) or an array literal with
   * at least one element. foreach ([1] as $x) gets no skip edge; foreach ($arr as $x) does.
   */
  private static boolean nonEmptyArray(PsiElement array) {
    if (array instanceof FunctionReference && !(array instanceof MethodReference)) {
      return PhpLangUtil.equalsFunctionNames(((FunctionReference)array).getName(), "range");
    }
    return array instanceof ArrayCreationExpression
           && !ArrayCreationExpressionImpl.children((ArrayCreationExpression)array).limit(1).isEmpty();
  }

  /**
   * The name is kept only for a plain variable with a non-empty name, as in $items; other
   * expressions give null and no skipped-loop data.
   */
  @NotNull
  private static PhpForeachOutInstruction createForeachOutInstruction(PsiElement array) {
    if (array instanceof Variable) {
      String arrayName = ((Variable)array).getName();
      if (StringUtil.isNotEmpty(arrayName)) {
        return new PhpForeachOutInstruction(arrayName);
      }
    }
    return new PhpForeachOutInstruction(null);
  }

  private static PhpAccessInstruction.Access getForeachKeyValueAccessTypeByPrevSibling(@NotNull PhpReference key) {
    if (PhpCodeInsightUtil.isForeachKeyOrValueAssignedByReference(key)) {
      return PhpAccessInstruction.Access.WRITE_REF_ACCESS;
    }
    return PhpAccessInstruction.Access.WRITE_ACCESS;
  }

  public void visitPhpSwitch(final PhpSwitch switchStatement) {
    addStatementInstruction(switchStatement);
    PhpMarkerInstruction switchOutInstruction = new PhpSwitchOutMarkerInstruction();
    PhpMarkerInstruction defaultStatementBegin = null;
    // Both break and continue leave the switch through its out marker.
    pushBreakContinueTargets(switchStatement, switchOutInstruction, switchOutInstruction);

    PsiElement switchArgument = switchStatement.getArgument();
    if (switchArgument != null) {
      switchArgument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    final PhpCase[] allCases = switchStatement.getAllCases();
    PhpCase defaultCase = switchStatement.getDefaultCase();
    // Body markers indexed by case position; the fall-through pass below joins them.
    PhpMarkerInstruction[] caseStatementsEndsMarkers = new PhpMarkerInstruction[allCases.length];
    PhpMarkerInstruction[] caseStatementsBeginMarkers = new PhpMarkerInstruction[allCases.length];

    Collection<PhpInstruction> casesConditions = new ArrayList<>();
    // Holds the false branch before a non-last default, so the comparison of the next case can
    // resume from it.
    PhpInstructionImpl skippedFalseInstructionBeforeNonLastDefault = null;
    for (int i = 0; i < allCases.length; i++) {
      if (allCases[i] == defaultCase) {
        if (i != allCases.length - 1) {
          // a non-last default case is entered only after all other cases fail; resume the false branch after it
          skippedFalseInstructionBeforeNonLastDefault = lastInstruction;
          lastInstruction = null;
        }
        addInstruction(defaultStatementBegin = new PhpMarkerInstruction());
        processBody(allCases, caseStatementsBeginMarkers, caseStatementsEndsMarkers, i);
      }
      else {
        // The next case's comparison resumes from the false branch saved before the default body.
        if (skippedFalseInstructionBeforeNonLastDefault != null) {
          lastInstruction = skippedFalseInstructionBeforeNonLastDefault;
          skippedFalseInstructionBeforeNonLastDefault = null;
        }
        final PsiElement conditionArgument = allCases[i].getArgument();
        if (conditionArgument != null) {
          conditionArgument.accept(this);
          resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
        }
        // Each case argument is read before its host, then compared in a positive and a negative
        // condition.
        PhpHostInstructionImpl caseHost = createHostInstruction(allCases[i]);
        addInstruction(caseHost);

        //build condition instruction
        PhpCaseConditionInstructionImpl positiveCaseConditionInstruction =
          new PhpCaseConditionInstructionImpl(conditionArgument, switchArgument);
        addInstruction(positiveCaseConditionInstruction);
        processBody(allCases, caseStatementsBeginMarkers, caseStatementsEndsMarkers, i);
        casesConditions.add(positiveCaseConditionInstruction);
        // The next comparison starts from this case's host, on the negative branch.
        lastInstruction = caseHost;

        PhpBaseCaseConditionInstructionImpl negativeCaseConditionInstruction =
          new PhpBaseCaseConditionInstructionImpl(conditionArgument, switchArgument, false);
        addInstruction(negativeCaseConditionInstruction);
        casesConditions.add(negativeCaseConditionInstruction);
        negativeCaseConditionInstruction.setInverseInstruction(positiveCaseConditionInstruction);
        positiveCaseConditionInstruction.setInverseInstruction(negativeCaseConditionInstruction);
      }
    }

    // After the last failed comparison, flow goes to the default body when default is not the last
    // case, else out of the switch. In switch ($x) { default: A; case 1: B; }, case 1 true runs B,
    // and false runs A, which falls into B and then leaves.
    jump(defaultStatementBegin != null && ArrayUtil.getLastElement(allCases) != defaultCase ? defaultStatementBegin : switchOutInstruction);
    addInstruction(switchOutInstruction);

    //join case bodies to the next case body for fall-through
    for (int i = 0, caseStatementsEndsMarkersLength = caseStatementsEndsMarkers.length; i < caseStatementsEndsMarkersLength; i++) {
      // The last case's end joins the out marker unless it is default, whose end already jumped
      // out above; every other end falls into the next case's begin.
      if (i == allCases.length - 1) {
        if (allCases[i] != defaultCase) {
          caseStatementsEndsMarkers[i].join(switchOutInstruction);
        }
      }
      else {
        caseStatementsEndsMarkers[i].join(caseStatementsBeginMarkers[i + 1]);
      }
    }
    // All positive and negative case conditions are recorded as ambiguous once at least two paths
    // meet.
    if (switchOutInstruction.getPredecessors().size() > 1) {
      switchOutInstruction.addAmbiguousInstructions(casesConditions);
    }
    popBreakContinueTargets();
  }

  /**
   * Puts a case body between two markers stored at index i, so visitPhpSwitch can join case i's
   * end to case i+1's begin. A doc comment following the case label is visited before the body.
   */
  private void processBody(PhpCase[] allCases,
                           PhpMarkerInstruction[] caseStatementsBeginMarkers,
                           PhpMarkerInstruction[] caseStatementsEndsMarkers, int i) {
    //markers around the case statement body
    addInstruction(caseStatementsBeginMarkers[i] = new PhpMarkerInstruction());
    PhpCase aCase = allCases[i];
    PsiElement argument = aCase.getArgument();
    processFollowingDocComment(argument);
    PsiElement caseStatement = aCase.getStatement();
    if(caseStatement != null) {
      caseStatement.accept(this);
    }
    addInstruction(caseStatementsEndsMarkers[i] = new PhpMarkerInstruction());
  }

  /**
   * Each condition of each arm is read and tested against the argument in its own host. The true
   * results of an arm's conditions all lead to its body, which jumps to the out marker, and each
   * false result moves on to the next condition. When there is no default arm, the last condition
   * of the last arm gets no false branch.
   */
  @Override
  public void visitPhpMatchExpression(PhpMatchExpression matchExpression) {
    final PhpMarkerInstruction matchOutInstruction = new PhpMarkerInstruction();
    final PhpExpression argument = matchExpression.getArgument();
    acceptArgumentExpression(argument);
    final PhpDefaultMatchArm defaultArm = matchExpression.getDefaultMatchArm();
    final List<PhpMatchArm> arms = matchExpression.getMatchArms();
    for (int i = 0; i < arms.size(); i++) {
      final List<PhpExpression> conditions = arms.get(i).getConditions();
      final List<PhpInstructionImpl> trueInstructions = new ArrayList<>();
      for (int j = 0; j < conditions.size(); j++) {
        final PhpExpression condition = conditions.get(j);
        //for access order
        acceptArgumentExpression(condition);
        PhpHostInstructionImpl armHost = createHostInstruction(condition);
        addInstruction(armHost);
        PhpMatchArmConditionInstruction trueInstruction = new PhpMatchArmConditionInstruction(condition, argument, true);
        addInstruction(trueInstruction);

        if (j == conditions.size() - 1) {
          // all true branches of the arm's conditions lead to its body
          final PhpMarkerInstruction fakeFirstBodyInstruction = new PhpMarkerInstruction();
          // The marker gives the body a single entry that the true results of the arm's earlier
          // conditions can join.
          addInstruction(fakeFirstBodyInstruction);

          // Earlier conditions of the arm were left dangling on their true branch and are joined
          // here; for 1, 2 => x both true results reach x.
          for (PhpInstructionImpl instruction : trueInstructions) {
            instruction.join(fakeFirstBodyInstruction);
          }
          acceptArgumentExpression(arms.get(i).getBodyExpression());
          jump(matchOutInstruction);
        }
        else {
          trueInstructions.add(trueInstruction);
        }
        // The false branch is skipped only for the very last condition when no default arm
        // follows.
        if (defaultArm != null || i != arms.size() - 1 || j != conditions.size() - 1) {
          lastInstruction = armHost;
          addInstruction(new PhpMatchArmConditionInstruction(condition, argument, false));
        }
      }
    }
    // The default body follows the last false condition. With at least one arm and no default,
    // lastInstruction is null here, so only the arms reach the out marker.
    if (defaultArm != null) {
      acceptArgumentExpression(defaultArm.getBodyExpression());
    }
    addInstruction(matchOutInstruction);
  }

  /**
   * Visits and reads the expression; a null one adds nothing.
   */
  private void acceptArgumentExpression(PhpExpression argument) {
    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }
  }

  @Override
  public void visitPhpReturn(final PhpReturn returnStatement) {
    // The returned value is read after the statement instruction and before the return
    // instruction.
    addStatementInstruction(returnStatement);
    PsiElement argument = returnStatement.getArgument();
    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    // The last instruction of the value is kept so it can be flagged when the return passes
    // through a finally.
    PhpInstructionImpl lastInstructionInReturn = lastInstruction;
    // The exit marker lets visitPhpTry recognise paths that leave the function.
    addInstruction(new PhpExitMarkerInstruction());

    final PhpReturnInstructionImpl returnInstruction = new PhpReturnInstructionImpl(returnStatement, argument);

    // Inside try blocks with a finally, the return jumps to the innermost finally, the finally
    // blocks chain outward, and the outermost finally's end leads to the return instruction.
    if (!myFinallyBlocks.isEmpty()) {
      // the return goes through the finally blocks first
      PhpFinallyInstructionsBlock lastFinally = myFinallyBlocks.get(0);
      lastFinally.addSuccessor(returnInstruction);
      // The value's last instruction is flagged only when nextBlockIsFinally holds for the return.
      if (lastInstructionInReturn != null && nextBlockIsFinally(returnStatement)) {
        lastInstructionInReturn.setTerminatesAfterFinally();
      }

      PhpFinallyInstructionsBlock topFinally = getTopFinally();
      jump(topFinally.getFirstInstruction());
    }
    // When a finally intervened, the flow was interrupted, so the return instruction is reached
    // only from the outermost finally's end.
    addInstruction(returnInstruction);
    jump(myExitInstruction);
  }

  @Override
  public void visitPhpYield(PhpYield yieldStatement) {
    if (!shouldProcess(yieldStatement)) {
      return;
    }
    // Key and value are visited in source order before the yield instruction; neither is flushed
    // here.
    final PsiElement key = yieldStatement.getArgument();
    if (key != null) {
      key.accept(this);
    }
    final PsiElement value = PhpYieldImpl.getValue(yieldStatement);
    if (value != null) {
      value.accept(this);
    }
    addInstruction(new PhpYieldInstructionImpl(yieldStatement, key, value));
  }

  @Override
  public void visitPhpBreak(PhpBreak breakStatement) {
    addStatementInstruction(breakStatement);
    PsiElement argument = breakStatement.getArgument();
    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    // With no enclosing loop or switch at the requested level the target is null: the instruction
    // records no statement, and the flow continues after it.
    BreakContinueTarget breakContinueTarget = getBreakContinueTarget(argument);
    PhpBreakContinueInstructionImpl breakContinueInstruction = createBreakContinueInstruction(breakContinueTarget);
    addInstruction(breakContinueInstruction);
    if (breakContinueTarget != null) {
      processBreakContinueWithFinally(breakContinueTarget, breakContinueTarget.getBreakTarget());
    }
  }

  @Override
  public void visitPhpContinue(PhpContinue continueStatement) {
    addStatementInstruction(continueStatement);
    PsiElement argument = continueStatement.getArgument();
    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    // Same as break, except that the continue target of the chosen loop is used.
    BreakContinueTarget breakContinueTarget = getBreakContinueTarget(argument);
    PhpBreakContinueInstructionImpl breakContinueInstruction = createBreakContinueInstruction(breakContinueTarget);
    addInstruction(breakContinueInstruction);
    if (breakContinueTarget != null) {
      processBreakContinueWithFinally(breakContinueTarget, breakContinueTarget.getContinueTarget());
    }
  }

  /**
   * Routes a break or continue to its target, passing through the innermost finally when that try
   * lies inside the loop or switch being left.
   */
  private void processBreakContinueWithFinally(@NotNull BreakContinueTarget breakContinueTarget,
                                               @NotNull PhpInstructionImpl nextInstruction) {
    PhpFinallyInstructionsBlock topFinallyBlock = getTopFinallyBlock();
    if (topFinallyBlock != null) {
      int tryStartOffset = topFinallyBlock.getTryStartOffset();
      int loopStartOffset = breakContinueTarget.getStatement().getTextRange().getStartOffset();
      // the try statement is inside the loop, so the jump leaves it through its finally block
      if (tryStartOffset > loopStartOffset) {
        topFinallyBlock.addSuccessor(nextInstruction);
        jump(topFinallyBlock.getFirstInstruction());
        return;
      }
    }
    // Without such a finally the jump goes straight to the target.
    jump(nextInstruction);
  }

  @Override
  public void visitPhpGoto(PhpGoto gotoStatement) {
    if (!shouldProcess(gotoStatement)) {
      return;
    }
    String label = gotoStatement.getName();
    addStatementInstruction(gotoStatement);

    Map<String, PhpGotoLabelDefinitionInstructionImpl> labelToDefinitionInstruction = getLabelToDefinitionInstructionMap();
    PhpGotoLabelDefinitionInstructionImpl labelInstruction = labelToDefinitionInstruction.get(label);
    // The label is not known yet, so this is a forward goto: a marker waits in the map and the
    // flow is interrupted until the label joins it.
    if (labelInstruction == null) {
      // forward goto: joined to the label once it is visited
      PhpMarkerInstruction marker = new PhpMarkerInstruction();
      MultiMap<String, PhpMarkerInstruction> labelToGotoInstruction = getLabelToGotoInstructionMap();
      labelToGotoInstruction.putValue(label, marker);
      addInstruction(marker);
      interruptFlow();
    }
    else {
      // Backward goto: the label is already known, so the flow jumps straight to its definition.
      jump(labelInstruction);
    }
  }

  @Override
  public void visitPhpGotoLabel(PhpGotoLabel gotoLabel) {
    if (!shouldProcess(gotoLabel)) {
      return;
    }
    String label = gotoLabel.getName();

    PhpGotoLabelDefinitionInstructionImpl labelInstruction = new PhpGotoLabelDefinitionInstructionImpl(gotoLabel);

    Map<String, PhpGotoLabelDefinitionInstructionImpl> labelToDefinitionInstruction = getLabelToDefinitionInstructionMap();
    // A later label with the same name replaces the earlier one for subsequent backward gotos.
    labelToDefinitionInstruction.put(label, labelInstruction);

    addInstruction(labelInstruction);

    //join all forward goto labels
    MultiMap<String, PhpMarkerInstruction> labelToGotoInstruction = getLabelToGotoInstructionMap();
    // Pending forward gotos for this name are joined here; their entries remain in the map
    // afterwards.
    Collection<PhpMarkerInstruction> gotoInstructions = labelToGotoInstruction.get(label);
    for (PhpMarkerInstruction instruction : gotoInstructions) {
      instruction.join(labelInstruction);
    }
  }

  @Override
  public void visitPhpUnset(PhpUnset unsetStatement) {
    if (!shouldProcess(unsetStatement)) {
      return;
    }

    addStatementInstruction(unsetStatement);
    for (final PhpPsiElement argument : unsetStatement.getArguments()) {
      if (argument != null) {
        argument.accept(this);
        // Each unset argument is recorded with UNSET_ACCESS.
        resetCurrentValue(PhpAccessInstruction.Access.UNSET_ACCESS);
      }
    }
  }

  @Override
  public void visitPhpGlobal(Global globalStatement) {
    if (!shouldProcess(globalStatement)) {
      return;
    }

    addStatementInstruction(globalStatement);
    for (final Variable variable : globalStatement.getVariables()) {
      if (variable != null) {
        variable.accept(this);
        // global $x binds $x by reference, recorded as WRITE_REF_ACCESS.
        resetCurrentValue(PhpAccessInstruction.Access.WRITE_REF_ACCESS);
      }
    }
  }

  public void visitPhpStaticStatement(PhpStaticStatement staticStatement) {
    if (!shouldProcess(staticStatement)) {
      return;
    }

    addStatementInstruction(staticStatement);
    // For static $x = 1 the initial value is read before the variable is written; a declaration
    // without a value only writes.
    for (final AssignmentExpression declaration : staticStatement.getDeclarations()) {
      final PhpPsiElement variable = declaration.getVariable();
      final PhpPsiElement value = declaration.getValue();
      if (value != null) {
        value.accept(this);
        resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
      }
      if (variable != null) {
        variable.accept(this);
        resetCurrentValue(PhpAccessInstruction.Access.WRITE_ACCESS);
      }
    }
  }

  public void visitPhpEchoStatement(PhpEchoStatement echoStatement) {
    if (!shouldProcess(echoStatement)) {
      return;
    }

    addStatementInstruction(echoStatement);
    // Each echoed argument is read in order after the statement instruction.
    for (final PhpPsiElement argument : echoStatement.getArguments()) {
      argument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }
  }

  public void visitPhpThrow(PhpThrow throwStatement) {
    if (!shouldProcess(throwStatement)) {
      return;
    }

    // The statement adds only its statement instruction; the throw expression inside does the
    // exiting.
    addStatementInstruction(throwStatement);
    final PhpPsiElement throwExpression = throwStatement.getFirstPsiChild();
    if (throwExpression != null) {
      throwExpression.accept(this);
    }
  }

  @Override
  public void visitPhpThrowExpression(PhpThrowExpression throwExpression) {
    if (!shouldProcess(throwExpression)) {
      return;
    }
    // Stays null for a throw without an argument, so nothing is flagged as terminating after a
    // finally.
    PhpInstructionImpl lastInstructionInThrow = null;
    final PhpExpression argument = throwExpression.getArgument();
    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
      lastInstructionInThrow = lastInstruction;
    }
    // The catch hosts are copied at this point, so later changes to myCatchMatchingList do not
    // reach this instruction.
    PhpLinearInstructionImpl throwInstruction = new PhpThrowInstructionImpl(throwExpression, argument, new ArrayList<>(myCatchMatchingList));
    addThrowInstruction(throwExpression, lastInstructionInThrow, throwInstruction);
  }

  protected void addThrowInstruction(PsiElement context,
                                     PhpInstructionImpl lastInstructionInThrow,
                                     PhpLinearInstructionImpl throwInstruction) {
    // The exit marker lets visitPhpTry recognise this path as leaving the function.
    addInstruction(new PhpExitMarkerInstruction());
    // The throw is routed through finally blocks only when nextBlockIsFinally holds; otherwise the
    // throw instruction follows directly.
    if (!myFinallyBlocks.isEmpty() && nextBlockIsFinally(context)) {
      // the throw goes through the finally blocks first
      if (lastInstructionInThrow != null) {
        lastInstructionInThrow.setTerminatesAfterFinally();
      }
      jump(getTopFinally().getFirstInstruction());
      // The outermost finally's end leads to the throw instruction, which is reached only that way
      // since the jump interrupted the flow.
      PhpFinallyInstructionsBlock lastFinally = myFinallyBlocks.get(0);
      lastFinally.addSuccessor(throwInstruction);
    }
    addInstruction(throwInstruction);
    // After the throw instruction the flow ends at the exit instruction.
    jump(myExitInstruction);
  }

  /**
   * The innermost finally block is the last entry; callers check that the list is not empty.
   */
  private PhpFinallyInstructionsBlock getTopFinally() {
    return myFinallyBlocks.get(myFinallyBlocks.size() - 1);
  }

  /**
   * True when the context lies in any catch clause, or when the innermost finally's try has no
   * catch clauses; that flag is inherited from enclosing tries in addNextFinallyBlock.
   */
  private boolean nextBlockIsFinally(PsiElement context) {
    return PhpPsiUtil.getParentOfClass(context, Catch.class) != null || !getTopFinally().haveCatchClauses();
  }

  public void visitPhpTry(Try tryStatement) {
    if (!shouldProcess(tryStatement)) {
      return;
    }
    final Catch[] catches = tryStatement.getCatchClauses();
    final Finally finallyBlock = tryStatement.getFinallyBlock();
    int startOffset = tryStatement.getTextRange().getStartOffset();
    // Null when there is no finally. The try's out point is then a fresh marker; otherwise it is
    // the finally's first marker, so normal completion of the try and of every catch runs the
    // finally.
    PhpFinallyInstructionsBlock finallyInstructions =
      PhpFinallyInstructionsBlock.createFinallyInstructionsBlock(finallyBlock, catches.length > 0, startOffset);
    addNextFinallyBlock(finallyInstructions);
    PhpMarkerInstruction tryInstructionOut = finallyInstructions == null ? new PhpMarkerInstruction() : finallyInstructions.getFirstInstruction();

    PhpHostInstructionImpl[] catchConditionHosts = new PhpHostInstructionImpl[catches.length];
    // One host per catch clause, registered before the body is visited so calls and throws inside
    // it carry them.
    for (int i = 0; i < catches.length; i++) {
      catchConditionHosts[i] = createHostInstruction(tryStatement);
      myCatchMatchingList.add(catchConditionHosts[i]);
    }

    PhpTryInstructionImpl tryInstruction = new PhpTryInstructionImpl(tryStatement);
    addInstruction(tryInstruction);
    final Statement tryBody = tryStatement.getStatement();
    if (tryBody != null) {
      tryBody.accept(this);
    }
    // If no edge reaches the first registered catch host yet, the body's end is connected to every
    // host in the list. When the body added nothing, this goes through the try instruction itself;
    // otherwise the last body instruction is joined to each host.
    if (!myCatchMatchingList.isEmpty() && myCatchMatchingList.get(0).getPredecessors().isEmpty()) {
      if (lastInstruction == tryInstruction) {
        tryInstruction.addCatchTargets(myCatchMatchingList);
      }
      else if (lastInstruction != null) {
        for (PhpHostInstruction hostInstruction : myCatchMatchingList) {
          lastInstruction.join((PhpInstructionImpl)hostInstruction);
        }
      }
    }
    jump(tryInstructionOut);
    // This try's own hosts are removed before its catch bodies are visited, so code in a catch is
    // not covered by its own handlers.
    for (int i = 0; i < catches.length; i++) {
      myCatchMatchingList.remove(myCatchMatchingList.size() - 1);
    }

    PhpCatchConditionInstructionImpl lastFalseCatchConditionInstruction = null;
    // Catch clauses are tested in order. Each host leads to a true condition, where the exception
    // variable is written, the body is visited and the flow jumps to the out point, and to a false
    // condition that the next host follows.
    for (int i = 0; i < catches.length; i++) {
      PhpHostInstructionImpl conditionHost = catchConditionHosts[i];
      final Catch aCatch = catches[i];
      final Variable exceptionVariable = aCatch.getException();
      final Collection<ClassReference> exceptionTypes = aCatch.getExceptionTypes();
      PhpCatchConditionInstructionImpl trueCatchConditionInstruction = createTrueCatchConditionInstruction(exceptionTypes, exceptionVariable);
      PhpCatchConditionInstructionImpl falseCatchConditionInstruction = createFalseCatchConditionInstruction(exceptionTypes, exceptionVariable);
      addInstruction(conditionHost);
      addInstruction(trueCatchConditionInstruction);
      aCatch.accept(this);
      jump(tryInstructionOut);
      lastInstruction = conditionHost;
      addInstruction(falseCatchConditionInstruction);
      lastFalseCatchConditionInstruction = falseCatchConditionInstruction;
    }

    // With no finally, an exception matching no catch leaves the function: the last false
    // condition jumps to the exit.
    if (finallyInstructions == null) {
      if (lastFalseCatchConditionInstruction != null) {
        jump(myExitInstruction);
      }
      addInstruction(tryInstructionOut);
    }
    else {
      // The block is popped before its body is visited, so a return or throw inside the finally
      // routes only through enclosing finally blocks.
      PhpFinallyHostInstructionImpl hostInstruction = getTopFinallyBlock().myHostInstruction;
      removeTopFinallyBlock();
      if (lastFalseCatchConditionInstruction != null) {
        jump(myExitInstruction);
      }
      addInstruction(tryInstructionOut);
      addInstruction(hostInstruction);
      // Instructions added in the finally body record this host through
      // myContainingFinallyHostInstructions.
      myContainingFinallyHostInstructions.push(hostInstruction);
      finallyBlock.accept(this);
      myContainingFinallyHostInstructions.pop();
      addInstruction(finallyInstructions.getLastInstruction());
      // The finally end is also joined to the last false catch condition.
      if (lastFalseCatchConditionInstruction != null) {
        lastInstruction.join(lastFalseCatchConditionInstruction);
      }
      // the flow does not continue after the finally block if every path into it leaves the function
      Collection<PhpInstruction> finallyBlockPredecessors = tryInstructionOut.getPredecessors();
      // For try { return 1; } finally { f(); } the only path into the finally is the return's exit
      // marker, so the code after the try statement becomes unreachable.
      if (!finallyBlockPredecessors.isEmpty() &&
          finallyBlockPredecessors.stream().allMatch(PhpControlFlowBuilder::exitPointInstruction)) {
        interruptFlow();
      }
    }
  }

  /**
   * Starts the search with an empty visited set.
   */
  private static boolean exitPointInstruction(PhpInstruction instruction) {
    return exitPointInstruction(instruction, new HashSet<>());
  }

  /**
   * True for a false catch condition or an exit marker, and for a marker whose predecessors other
   * than itself all satisfy this test. A revisited instruction counts as false, which stops
   * cycles; a true catch condition or any other real instruction is also false.
   */
  private static boolean exitPointInstruction(PhpInstruction instruction, Collection<PhpInstruction> visited) {
    if (!visited.add(instruction)) {
      return false;
    }
    if (instruction instanceof PhpCatchConditionInstruction) {
      return !((PhpCatchConditionInstruction)instruction).getResult();
    }
    if (instruction instanceof PhpExitMarkerInstruction) {
      return true;
    }
    return instruction instanceof PhpMarkerInstruction &&
           instruction.getPredecessors().stream()
             .filter(predecessor -> predecessor != instruction)
             .allMatch(predecessor -> exitPointInstruction(predecessor, visited));
  }

  /**
   * Chains the new innermost finally behind the previous one: its end joins the outer finally's
   * first marker, and it inherits the outer block's catch-clause flag. A null block changes
   * nothing.
   */
  private void addNextFinallyBlock(@Nullable PhpFinallyInstructionsBlock finallyBlock) {
    if (finallyBlock != null) {
      if (!myFinallyBlocks.isEmpty()) {
        PhpFinallyInstructionsBlock previousFinally = getTopFinally();
        finallyBlock.addSuccessor(previousFinally.getFirstInstruction());
        if (previousFinally.haveCatchClauses()) {
          finallyBlock.setHaveCatchClauses();
        }
      }
      myFinallyBlocks.add(finallyBlock);
    }
  }

  @Nullable
  private PhpFinallyInstructionsBlock getTopFinallyBlock() {
    if (!myFinallyBlocks.isEmpty()) {
      return getTopFinally();
    }
    return null;
  }

  /**
   * Does nothing when no finally block is open.
   */
  private void removeTopFinallyBlock() {
    if (!myFinallyBlocks.isEmpty()) {
      myFinallyBlocks.remove(myFinallyBlocks.size() - 1);
    }
  }

  @Override
  public void visitPhpCatch(Catch aCatch) {
    if (!shouldProcess(aCatch)) {
      return;
    }

    // The caught exception is written to its variable before the body runs.
    Variable exceptionVariable = aCatch.getException();
    if (exceptionVariable != null) {
      exceptionVariable.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.WRITE_ACCESS);
    }
    Statement statement = aCatch.getStatement();
    if (statement != null) {
      statement.accept(this);
    }
  }

  @Override
  public void visitPhpVariable(Variable variable) {
    if (!shouldProcess(variable)) {
      return;
    }
    // The variable's children are visited first, and whatever is pending at that point is flushed
    // as a read; then the variable itself becomes pending as a non-result.
    super.visitPhpVariable(variable);
    resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);

    setCurrentValue(variable, false);
  }

  @Override
  public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
    // Each string argument of compact() records a COMPACT_READ_ACCESS of the variable it names,
    // besides the literal's normal visit.
    if (isCompactFunctionVariable(expression)) {
      CharSequence varName = PhpCodeInsightUtil.toString(expression);
      if (!StringUtil.isEmpty(varName)) {
        addInstruction(new PhpAccessVariableInstructionImpl(expression, varName, PhpAccessInstruction.Access.COMPACT_READ_ACCESS));
      }
    }
    super.visitPhpStringLiteralExpression(expression);
  }

  /**
   * True for a string literal that is directly an argument of a plain function call whose name
   * resolves to \compact; method calls named compact do not count.
   */
  public static boolean isCompactFunctionVariable(@NotNull StringLiteralExpression expression) {
    PsiElement parameter = PhpReferenceContributor.findImmediateParentParameter(expression);
    if (parameter != null) {
      // The parameter's grandparent is expected to be the call: argument, then argument list, then
      // call.
      FunctionReference functionReference = ObjectUtils.tryCast(parameter.getParent().getParent(), FunctionReference.class);
      if (functionReference == null || functionReference instanceof MethodReference) {
        return false;
      }

      return PhpLangUtil.equalsFunctionNames("\\compact", getLocalFQN(functionReference));
    }
    return false;
  }

  /**
   * Uses the FQN of the only locally resolved target when exactly one exists; otherwise the name
   * is appended to the call's immediate namespace.
   */
  @NotNull
  private static String getLocalFQN(@NotNull FunctionReference functionReference) {
    String name = functionReference.getName();
    if (StringUtil.isEmpty(name)) {
      return "";
    }
    PhpNamedElement resolvedLocal = ContainerUtil.getOnlyItem(functionReference.resolveLocal());
    if (resolvedLocal != null) {
      return resolvedLocal.getFQN();
    }
    else {
      return PhpLangUtil.concat(functionReference.getImmediateNamespaceName(), name);
    }
  }

  /**
   * True only when the expression is the body of a short arrow closure that is its direct parent.
   */
  private static boolean isShortArrowFunctionArgument(@NotNull PhpExpression expression) {
    Function function = ObjectUtils.tryCast(expression.getParent(), Function.class);
    return function != null &&
           function.isClosure() &&
           FunctionImpl.isShortArrowFunction(function) &&
           FunctionImpl.getShortArrowFunctionArgument(function) == expression;
  }

  @Override
  public void visitPhpDocVariable(PhpDocVariable phpDocVariable) {
    if (!shouldProcess(phpDocVariable)) {
      return;
    }
    super.visitPhpDocVariable(phpDocVariable);
    final PhpDocTag tag = PhpPsiUtil.getParentOfClass(phpDocVariable, PhpDocTag.class);
    // Only variables in @var-type tags with a non-empty name declare anything.
    if (tag != null && PhpDocUtil.isDocVarType(tag.getName())) {
      final CharSequence variableName = phpDocVariable.getNameCS();
      if (!StringUtil.isEmpty(variableName)) {
        addInstruction(new PhpVariableDocDeclarationInstructionImpl(variableName, phpDocVariable));
      }
    }
  }

  @Override
  public void visitPhpConstantReference(ConstantReference reference) {
    if (!shouldProcess(reference)) {
      return;
    }
    // The constant stays pending as a non-result; a built-in name emits nothing on flush.
    super.visitPhpConstantReference(reference);
    setCurrentValue(reference, false);
  }

  @Override
  public void visitPhpFunctionCall(final FunctionReference reference) {
    if (!shouldProcess(reference)) {
      return;
    }
    final PhpPsiElement firstPsiChild = reference.getFirstPsiChild();
    final ParameterList parameterList = reference.getParameterList();
    // The callee is visited when it is a separate child before the argument list; only a variable
    // or array access callee, as in $f() or $fs[0](), is read explicitly.
    if (firstPsiChild != null && firstPsiChild != parameterList) {
      visitPhpFunctionIdentifier(firstPsiChild);
    }

    if (parameterList != null) {
      parameterList.accept(this);

      // assert(cond) becomes a branch after the arguments: the false condition interrupts the
      // script and the true condition continues, so code after assert(...) sees the condition as
      // true. The false condition has no inverse link.
      if (isSupportedBuiltInAssertion(reference)) {
        final PsiElement firstParam = parameterList.getParameter(0);
        if (firstParam != null) {
          PhpHostInstructionImpl ifConditionHost = createHostInstruction(reference);
          addInstruction(ifConditionHost);
          addInstruction(createFalseConditionInstruction(firstParam, null));
          interrupt();
          lastInstruction = ifConditionHost;
          addInstruction(createTrueConditionInstruction(firstParam));
        }
      }
    }
    processCall(reference);
  }

  /**
   * True for a call named assert, compared by PhpLangUtil.equalsFunctionNames, that has at least
   * one argument.
   */
  public static boolean isSupportedBuiltInAssertion(@NotNull FunctionReference functionReference) {
    ParameterList parameterList = functionReference.getParameterList();
    if (parameterList != null && PhpLangUtil.equalsFunctionNames(ASSERT_FUNCTION, functionReference.getName())) {
      final PsiElement firstParam = parameterList.getParameter(0);
      return firstParam != null;
    }
    return false;
  }

  @Override
  public void visitPhpCallableFunction(PhpCallableFunction reference) {
    if (!shouldProcess(reference)) {
      return;
    }
    // First-class callable strlen(...): a callee before the parenthesis is visited, and no call
    // instruction is added, only the callable instruction.
    PhpPsiElement firstChild = reference.getFirstPsiChild();
    if (firstChild != null && !PhpPsiUtil.isOfType(firstChild, PhpTokenTypes.chLPAREN)) {
      visitPhpFunctionIdentifier(firstChild);
    }
    addInstruction(new PhpFirstClassCallableInstructionImpl(reference));
  }

  private void visitPhpFunctionIdentifier(PhpPsiElement identifier) {
    identifier.accept(this);
    // Other callee kinds are left pending or have no access to emit here.
    if (identifier instanceof Variable || identifier instanceof ArrayAccessExpression) {
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }
  }

  /**
   * Adds the call as an interruptible instruction. For an assertion that
   * PhpDfaBaseStateConditionDFAnalyzer recognises, the same interrupting branch as for assert()
   * follows, conditioned on the call itself.
   */
  protected void processCall(@NotNull final FunctionReference reference) {
    addInterruptibleInstruction(new PhpCallInstructionImpl(reference, getCatchMatchingListCopy(), getTopFinallyBlockInstruction()));
    if (PhpDfaBaseStateConditionDFAnalyzer.isSupportedThirdPartyAssertion(reference)) {
      PhpHostInstructionImpl ifConditionHost = createHostInstruction(reference);
      addInstruction(ifConditionHost);
      addInstruction(createFalseConditionInstruction(reference, null));
      interrupt();
      lastInstruction = ifConditionHost;
      addInstruction(createTrueConditionInstruction(reference));
    }
  }

  /**
   * The finally host is looked up before adding, and the new instruction is then registered as one
   * of its interruptible predecessors.
   */
  private void addInterruptibleInstruction(PhpInterruptibleInstructionImpl instruction) {
    PhpFinallyHostInstruction finallyBlock = getTopFinallyBlockInstruction();
    addInstruction(instruction);
    if (finallyBlock != null) {
      ((PhpFinallyHostInstructionImpl)finallyBlock).addInterruptiblePredecessors(lastInstruction);
    }
  }

  @Override
  public void visitPhpNewExpression(NewExpression expression) {
    if (!shouldProcess(expression)) {
      return;
    }
    // A class given by an expression, as in new $cls(), is read before the arguments, and the
    // constructor call comes last.
    final ClassReference classReference = expression.getClassReference();
    acceptArgumentExpression(classReference);
    final ParameterList parameterList = expression.getParameterList();
    if (parameterList != null) {
      parameterList.accept(this);
    }
    addInterruptibleInstruction(new PhpConstructorCallInstructionImpl(expression, getCatchMatchingListCopy(), getTopFinallyBlockInstruction()));
  }

  @Nullable
  protected PhpFinallyHostInstruction getTopFinallyBlockInstruction() {
    PhpFinallyInstructionsBlock finallyBlock = getTopFinallyBlock();
    return finallyBlock != null ? finallyBlock.myHostInstruction : null;
  }

  /**
   * False only for the element on top of the dependency stack; every other element, including
   * deeper stack entries, is processed.
   */
  private boolean shouldProcess(PsiElement element) {
    return myAlreadyComputedAssignmentDependency.isEmpty() || myAlreadyComputedAssignmentDependency.peek() != element;
  }

  /**
   * Two or more hosts give a fresh copy; one host or none gives a single-element or empty list
   * from ContainerUtil.
   */
  @NotNull
  protected List<PhpHostInstruction> getCatchMatchingListCopy() {
    return myCatchMatchingList.size() > 1
           ? new ArrayList<>(myCatchMatchingList)
           : ContainerUtil.createMaybeSingletonList(ContainerUtil.getFirstItem(myCatchMatchingList));
  }

  @Override
  public void visitPhpAssignmentExpression(AssignmentExpression expr) {
    if (!shouldProcess(expr)) {
      return;
    }
    // Null targets hide enclosing condition targets while the value is visited, so $x = $a && $b
    // inside an if condition keeps its short-circuit local.
    doPushConditionTargets(null, null);
    boolean assignByReference = PhpWorkaroundUtil.isAssignByReference(expr);
    final PhpPsiElement variable = expr.getVariable();
    // A complex index of the target is evaluated here, before the value, and skipped when the
    // target is visited later.
    final PsiElement dependency = getAssignmentDependency(variable);
    if (dependency != null) {
      dependency.accept(this);
    }
    final PhpPsiElement value = expr.getValue();
    if (value != null) {
      value.accept(this);

      // $a = &$b reads $b with READ_REF_ACCESS.
      resetCurrentValue(assignByReference ? PhpAccessInstruction.Access.READ_REF_ACCESS : PhpAccessInstruction.Access.READ_ACCESS);
    }
    popConditionTargets();

    if (variable != null) {
      // The target is visited with its dependency skipped, then written with the assigned value
      // attached; a by-reference assignment writes with WRITE_REF_ACCESS.
      processWithSkippedAssignmentDependency(variable, dependency);

      final PhpAccessInstruction.Access access = assignByReference ? PhpAccessInstruction.Access.WRITE_REF_ACCESS : PhpAccessInstruction.Access.WRITE_ACCESS;
      resetCurrentValue(access, value, true);
    }
    // The target stays pending as an expression result: the statement end adds nothing, while a
    // use inside another expression, as in foo($a = 1), reads it again.
    setCurrentValue(variable, true);
  }

  private void processWithSkippedAssignmentDependency(PsiElement variable, PsiElement dependency) {
    processWithSkippedAssignmentDependency(dependency, () -> variable.accept(this));
  }

  /**
   * The push and pop bracket r; the dependency may be null, which then matches no element.
   */
  private void processWithSkippedAssignmentDependency(PsiElement dependency, Runnable r) {
    myAlreadyComputedAssignmentDependency.push(dependency);
    r.run();
    myAlreadyComputedAssignmentDependency.pop();
  }

  /**
   * Returns the index value of an array-access target when it must be evaluated on its own before
   * the assigned value, else null. For $a[f()] = 1 it returns f(); for $a[$i] = 1 it returns null,
   * since a plain index is read while the target is visited.
   */
  @Nullable
  private static PsiElement getAssignmentDependency(PsiElement variable) {
    if (variable instanceof ArrayAccessExpression) {
      ArrayIndex index = ((ArrayAccessExpression)variable).getIndex();
      PhpPsiElement indexValue = index != null ? index.getValue() : null;
      if (indexValue != null && assignmentDependency(indexValue)) {
        return indexValue;
      }
    }
    return null;
  }

  /**
   * Plain variables, constants and field references are no dependency; a nested array access is
   * one only if it has one itself; any other expression is one. In $a[$b[f()]] the inner $b[f()]
   * qualifies because f() does.
   */
  private static boolean assignmentDependency(@NotNull PhpPsiElement value) {
    if (value instanceof Variable || value instanceof ConstantReference || value instanceof FieldReference) {
      return false;
    }
    if (value instanceof ArrayAccessExpression) {
      return getAssignmentDependency(value) != null;
    }

    return true;
  }

  @Override
  public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
    PsiElement variable = expression.getVariable();
    // As in plain assignment, a complex index of the target is evaluated first.
    final PsiElement dependency = getAssignmentDependency(variable);
    if (dependency != null) {
      dependency.accept(this);
    }
    PsiElement value = expression.getValue();
    // For $a ??= $b, $a is checked with ISSET_ACCESS, and only on the false branch is $b read and
    // $a written.
    if (expression.getOperationType() == PhpTokenTypes.opCOALESCE_ASGN) {
      if (variable != null) {
        processWithSkippedAssignmentDependency(dependency, () -> processTrueFalseExpression(variable, PhpAccessInstruction.Access.ISSET_ACCESS, null, value,
                                      () -> {
                                        processWithSkippedAssignmentDependency(variable, dependency);
                                        resetCurrentValue(PhpAccessInstruction.Access.WRITE_ACCESS);
                                      }));
      }
      return;
    }
    // For $a .= $b the order is: read $b, read $a, write $a.
    if (value != null) {
      value.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }
    if (variable != null) {
      withParentAccess(PhpAccessInstruction.Access.READ_ACCESS, () -> processWithSkippedAssignmentDependency(variable, dependency));
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
      processWithSkippedAssignmentDependency(variable, dependency);
      resetCurrentValue(PhpAccessInstruction.Access.WRITE_ACCESS);
    }
  }

  @Override
  public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
    if (!shouldProcess(multiassignmentExpression)) {
      return;
    }
    // The value is read before any target is written.
    PsiElement value = multiassignmentExpression.getValue();
    if (value != null) {
      value.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }
    for (final PhpPsiElement variable : MultiassignmentExpressionImpl.getUnpackedVariablesFromMultiAssignment(multiassignmentExpression)) {
      variable.accept(this);
      // Targets for which PhpWorkaroundUtil.isReadReference holds are written by reference; the
      // rest with WRITE_ACCESS.
      resetCurrentValue(PhpWorkaroundUtil.isReadReference(variable) ? PhpAccessInstruction.Access.WRITE_REF_ACCESS : PhpAccessInstruction.Access.WRITE_ACCESS);
    }
  }

  @Override
  public void visitPhpParameterList(ParameterList list) {
    if (!shouldProcess(list)) {
      return;
    }
    // Each argument is visited and flushed with getArgumentAccess; an empty list adds nothing.
    // functionReference is null when the list does not belong to a FunctionReference.
    PsiElement[] parameters = list.getParameters();
    if (parameters.length == 0) {
      return;
    }

    FunctionReference functionReference = ObjectUtils.tryCast(list.getParent(), FunctionReference.class);
    for (int i = 0; i < parameters.length; i++) {
      parameters[i].accept(this);
      resetCurrentValue(getArgumentAccess(functionReference, i, parameters[i]));
    }
  }

  /**
   * For variables, array accesses and field references the access is ReadOrReadRefAccess built
   * from the argument, since passing by reference is not decided here. When
   * isNotNullByPrimitiveTypeCheckers holds for the call, argument 0 is a plain READ_ACCESS. Other
   * arguments are plain reads.
   */
  @NotNull
  public static PhpAccessInstruction.Access getArgumentAccess(@Nullable FunctionReference functionReference,
                                                              int parameterIndex,
                                                              @NotNull PsiElement parameter) {
    boolean notPassByRef =
      functionReference != null && PhpDfaBaseStateConditionDFAnalyzer.isNotNullByPrimitiveTypeCheckers(functionReference);
    if ((!notPassByRef || parameterIndex > 0)
        && (parameter instanceof Variable || parameter instanceof ArrayAccessExpression ||
            parameter instanceof FieldReference)) {
      return new PhpAccessInstruction.ReadOrReadRefAccess((RWAccess)parameter);
    }
    return PhpAccessInstruction.Access.READ_ACCESS;
  }

  /**
   * Adds the interrupt-script instruction and ends the flow at the exit instruction.
   */
  protected void interrupt() {
    addInstruction(createInterruptScriptInstruction());
    jump(myExitInstruction);
  }

  protected static PhpHostInstructionImpl createHostInstruction(PsiElement anchor) {
    return new PhpHostInstructionImpl(anchor);
  }

  private static PhpHostInstructionImpl createLoopHostInstruction(PsiElement anchor) {
    return new PhpLoopHostInstructionImpl(anchor);
  }

  protected static PhpConditionInstructionImpl createTrueConditionInstruction(@Nullable PsiElement condition) {
    return new PhpConditionInstructionImpl(condition, true);
  }

  /**
   * The false condition is linked as the inverse of the given true one in both directions; with a
   * null true condition it stands alone.
   */
  protected static PhpConditionInstructionImpl createFalseConditionInstruction(@Nullable PsiElement condition,
                                                                               @Nullable PhpConditionInstructionImpl originalTrueConditionInstruction) {
    PhpConditionInstructionImpl instruction = new PhpConditionInstructionImpl(condition, false);
    setInverseInstruction(originalTrueConditionInstruction, instruction);
    return instruction;
  }

  private static void setInverseInstruction(@Nullable PhpConditionInstructionImpl originalTrueConditionInstruction,
                                            PhpConditionInstructionImpl instruction) {
    if (originalTrueConditionInstruction != null) {
      originalTrueConditionInstruction.setInverseInstruction(instruction);
      instruction.setInverseInstruction(originalTrueConditionInstruction);
    }
  }

  private static PhpCatchConditionInstructionImpl createTrueCatchConditionInstruction(@NotNull final Collection<ClassReference> exceptionTypes,
                                                                                     @Nullable final Variable exception) {
    return new PhpCatchConditionInstructionImpl(exceptionTypes, exception, true);
  }

  private static PhpCatchConditionInstructionImpl createFalseCatchConditionInstruction(@NotNull final Collection<ClassReference> exceptionTypes,
                                                                                      @Nullable final Variable exception) {
    return new PhpCatchConditionInstructionImpl(exceptionTypes, exception, false);
  }

  /**
   * A break or continue without a target records a null statement.
   */
  private static PhpBreakContinueInstructionImpl createBreakContinueInstruction(@Nullable final BreakContinueTarget breakContinueTarget) {
    return new PhpBreakContinueInstructionImpl(breakContinueTarget != null ? breakContinueTarget.getStatement() : null);
  }

  private static PhpInterruptScriptInstructionImpl createInterruptScriptInstruction() {
    return new PhpInterruptScriptInstructionImpl();
  }

  private static PhpClassDeclarationInstructionImpl createClassDeclarationInstruction(@NotNull final PhpClass phpClass) {
    return new PhpClassDeclarationInstructionImpl(phpClass);
  }

  private static PhpFunctionDeclarationInstructionImpl createFunctionDeclarationInstruction(final Function function) {
    return new PhpFunctionDeclarationInstructionImpl(function);
  }

  /**
   * Break and continue destinations of one enclosing loop or switch, plus the statement whose
   * offset is compared with an enclosing try.
   */
  private static final class BreakContinueTarget {
    private final PhpInstructionImpl myBreakTarget;
    private final PhpInstructionImpl myContinueTarget;
    private final Statement myStatement;

    private BreakContinueTarget(@NotNull Statement statement, @NotNull PhpInstructionImpl breakTarget, @NotNull PhpInstructionImpl continueTarget) {
      myStatement = statement;
      myBreakTarget = breakTarget;
      myContinueTarget = continueTarget;
    }

    public PhpInstructionImpl getBreakTarget() {
      return myBreakTarget;
    }

    public PhpInstructionImpl getContinueTarget() {
      return myContinueTarget;
    }

    public Statement getStatement() {
      return myStatement;
    }
  }

  /**
   * Predecessor through which a foreach loop over the named array is skipped.
   */
  public static class PhpSkippedLoopInstruction extends Pair<PhpInstruction, String> {
    /**
     * first holds the foreach host predecessor and second the array name.
     */
    public PhpSkippedLoopInstruction(PhpInstruction instruction, String loopArrayName) {
      super(instruction, loopArrayName);
    }

    public PhpInstruction getOriginalPredecessor() {
      return first;
    }

    public String getArrayName() {
      return second;
    }
  }

  /**
   * Out marker shared by one chain of ?-> references, plus the member references the chain covers,
   * so nested ?-> references in it reuse that marker.
   */
  private static class NullSafeMarkerOutInfo {
    final Collection<MemberReference> myApplicableMemberReferences;
    final PhpIfOutMarkerInstruction myMarker;

    private NullSafeMarkerOutInfo(Collection<MemberReference> references, PhpIfOutMarkerInstruction marker) {
      this.myApplicableMemberReferences = references;
      this.myMarker = marker;
    }

    /**
     * Collects the reference and each member reference reached through qualifiers, stopping at the
     * first non-member. For $a->b?->c it holds both $a->b?->c and $a->b.
     */
    private static NullSafeMarkerOutInfo create(MemberReference reference) {
      Collection<MemberReference> applicableReferences = new HashSet<>();
      while (reference != null) {
        applicableReferences.add(reference);
        reference = ObjectUtils.tryCast(reference.getClassReference(), MemberReference.class);
      }
      return new NullSafeMarkerOutInfo(applicableReferences, new PhpIfOutMarkerInstruction());
    }
  }

  /**
   * Foreach out marker carrying the loop array name and the loop's host, which build() informs of
   * the loop's real exit.
   */
  public static class PhpForeachOutInstruction extends PhpMarkerInstruction {
    @Nullable
    private final String myArrayName;
    @Nullable
    private PhpForeachHostInstructionImpl myHost;

    public PhpForeachOutInstruction(@Nullable String arrayName) {
      myArrayName = arrayName;
    }

    @Nullable
    public String getArrayName() {
      return myArrayName;
    }

    public void setForeachHost(PhpForeachHostInstructionImpl host) {
      myHost = host;
    }
  }

  /**
   * Markers never reach the instruction list; loop ends, jump targets and out points are created
   * as markers so they can be targeted before their position is known.
   */
  private static class PhpMarkerInstruction extends PhpLinearInstructionImpl {
    //markers are removed from the flow in build()
    private PhpMarkerInstruction() {
      this(null);
    }

    private PhpMarkerInstruction(@Nullable PsiElement anchor) {
      super(anchor);
    }

    @Nullable
    public final PhpInstructionImpl getSuccessor() {
      return mySuccessor;
    }

    @Override
    public void dispose() {
      mySuccessor = null;
      getPredecessors().clear();
    }
  }

  /**
   * Out marker of an if or a null-safe reference; build() passes its ambiguous conditions to the
   * successor.
   */
  private static class PhpIfOutMarkerInstruction extends PhpMarkerInstruction {}

  /**
   * Out marker of a switch; build() passes its ambiguous conditions to the successor.
   */
  private static class PhpSwitchOutMarkerInstruction extends PhpMarkerInstruction {}

  /**
   * Out marker of ternary and coalesce expressions; build() passes its ambiguous conditions to the
   * successor.
   */
  private static class PhpConditionalExpressionOutMarker extends PhpMarkerInstruction {}

  /**
   * Placed just before a return or throw; visitPhpTry treats paths through it as leaving the
   * function.
   */
  private static class PhpExitMarkerInstruction extends PhpMarkerInstruction {}

  /**
   * Instructions of one finally block: the marker that every path into the finally targets, its
   * host, and its end instruction. It also stores the start offset of its try statement and
   * whether catch clauses apply.
   */
  private static final class PhpFinallyInstructionsBlock {
    private boolean myHaveCatchClauses;
    private final int myTryStartOffset;
    private final PhpMarkerInstruction myFirstInstruction;
    private final PhpFinallyHostInstructionImpl myHostInstruction;
    private final PhpFinallyEndInstructionImpl myLastInstruction;

    @Nullable
    public static PhpFinallyInstructionsBlock createFinallyInstructionsBlock(@Nullable Finally finallyBlock,
                                                                            boolean haveCatchClauses, int startOffset) {
      // Null when the try has no finally; addNextFinallyBlock ignores null.
      return finallyBlock == null ? null : new PhpFinallyInstructionsBlock(
        new PhpMarkerInstruction(),
        new PhpFinallyHostInstructionImpl(haveCatchClauses),
        new PhpFinallyEndInstructionImpl(finallyBlock),
        haveCatchClauses,
        startOffset
      );
    }

    private PhpFinallyInstructionsBlock(@NotNull PhpMarkerInstruction firstInstruction,
                                        PhpFinallyHostInstructionImpl hostInstruction,
                                        @NotNull PhpFinallyEndInstructionImpl lastInstruction,
                                        boolean haveCatchClauses,
                                        int startOffset) {
      myFirstInstruction = firstInstruction;
      myHostInstruction = hostInstruction;
      myLastInstruction = lastInstruction;
      myHaveCatchClauses = haveCatchClauses;
      myTryStartOffset = startOffset;
    }

    private PhpMarkerInstruction getFirstInstruction() {
      return myFirstInstruction;
    }

    private PhpFinallyEndInstructionImpl getLastInstruction() {
      return myLastInstruction;
    }

    private boolean haveCatchClauses() {
      return myHaveCatchClauses;
    }

    /**
     * Also marks the host, so both record that catch clauses apply.
     */
    private void setHaveCatchClauses() {
      myHaveCatchClauses = true;
      myHostInstruction.setHaveCatchClauses(true);
    }

    private int getTryStartOffset() {
      return myTryStartOffset;
    }

    /**
     * Several successors can accumulate on the end instruction: returns, throws, breaks and
     * continues, and an inner block's link to an outer one each add one.
     */
    private void addSuccessor(@NotNull PhpInstructionImpl instruction) {
      myLastInstruction.join(instruction);
    }
  }
}
