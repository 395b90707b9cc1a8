/*
 * Reports a plain assignment whose stored value is overwritten on the following control-flow paths
 * before anything can observe it, with subclasses supplying the element kind, the access
 * instruction kind, how to step from an element to its inner value, and the message. For each
 * scope holder, the visitor first scans the whole control flow to find argument names plainly
 * written more than once. It then scans the flow again and, for each plain write to such a name,
 * walks the successors with PhpElementOverwriteProcessor. That processor gives back the
 * overwriting element only when it found a same-name plain write and met no call, access or exit
 * that made the outcome uncertain. With on-the-fly highlighting, each problem carries a quick fix
 * that navigates to the overwriting expression.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModCommandAction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.PhpNavigateToElementQuickFix;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.RWAccess;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.HashSet;
import java.util.function.Function;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Basic inspection for cases when value of element is immediately rewritten.
 * E.g.
 * {@code
 * function test() {
 *   $some_var = 1;
 *   $some_var = 2;
 * }
 * }
 * in this case $some_var = 1 would be marked by this inspection.
 */
public abstract class PhpElementImmediatelyRewrittenInspectionBase<E extends PhpPsiElement, I extends PhpAccessInstruction>
  extends PhpInspection {

  protected abstract Class<E> getElementClass();

  protected abstract Class<I> getInstructionClass();

  protected abstract PsiElement getValue(E input);

  @NotNull
  @Nls
  protected abstract String getMessage();

  /**
   * True as soon as any state-dependency checker accepts the instruction; with an empty checker
   * collection nothing can invalidate the dependency.
   */
  protected boolean instructionMayInvalidateDependency(Collection<? extends Function<PhpInstruction, Boolean>> checkers, PhpInstruction ins) {
    return ContainerUtil.exists(checkers, checker -> checker.apply(ins));
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpElement(PhpPsiElement element) {
        if (element instanceof PhpScopeHolder) {
          // The candidate set is computed once per scope holder and shared by every doCheck call
          // made while this flow is processed.
          PhpControlFlow controlFlow = ((PhpScopeHolder)element).getControlFlow();
          Collection<String> candidates = collectElementCandidates(controlFlow);
          PhpControlFlowUtil.processFlow(controlFlow, new PhpInstructionProcessor() {
            @Override
            public boolean processInstruction(PhpInstruction instruction) {
              if (getInstructionClass().isInstance(instruction)) {
                PsiElement expression = instruction.getAnchor();
                if (getElementClass().isInstance(expression) && PhpElementImmediatelyRewrittenInspectionBase.isPlainWriteAccess(expression)) {
                  // The exclusions below apply only when the value is a plain Variable; for any
                  // other value the checks go straight to the loop.
                  Variable variable = ObjectUtils.tryCast(getValue(getElementClass().cast(expression)), Variable.class);
                  if (variable != null) {
                    // We skip super-globals and after references to the variable
                    // And skip cases when variable is rewritten but variable rewritten value could be accessed via another object.
                    if (PhpLangUtil.isSuperGlobal(variable.getName()) ||
                        ContainerUtil.exists(variable.resolveLocal(), v -> PhpPsiUtil.getParentOfClass(v, PhpStaticStatement.class) != null ||
                                                                           isRefAccess(v))) {
                      // Returning true keeps the flow scan going while skipping this write.
                      return true;
                    }
                  }

                  // Steps inward through getValue while the result is still of the element class,
                  // so every nesting level of one write is checked; the first level that reports a
                  // problem ends the loop, so each write gets at most one report.
                  while (getElementClass().isInstance(expression)) {
                    if (doCheck(getElementClass().cast(expression), candidates)) return true;
                    expression = getValue(getElementClass().cast(expression));
                  }
                }
                return true;
              }
              return super.processInstruction(instruction);
            }
          });
        }
      }

      // Returns true only when a problem was registered, which is how the loop above knows to
      // stop.
      final boolean doCheck(PhpPsiElement expression, Collection candidates) {
        PhpAccessInstruction instruction = PhpControlFlowUtil.getAccessInstruction(expression, getInstructionClass());
        PhpStateArgumentInfo info = PhpStateArgumentInfo.tryCreateInfo(expression, true);
        // only arguments written more than once can be rewritten
        if (info != null && !candidates.contains(info.getArgumentName())) {
          // A name written at most once in this flow cannot have a later write, so the successor
          // walk is skipped.
          return false;
        }
        PsiElement value = getImmediatelyRewrittenValue(instruction, info);
        if (value != null) {
          registerProblem(holder, isOnTheFly, expression, value);
          return true;
        }
        return false;
      }
    };
  }

  /**
   * The navigation fix is built only for on-the-fly highlighting; in batch mode maybeFix receives
   * null and the problem is registered without a fix.
   */
  protected void registerProblem(@NotNull ProblemsHolder holder, boolean isOnTheFly, PsiElement expressionToHighlight, PsiElement rewrittenValue) {
    ModCommandAction fix =
      isOnTheFly ? new PhpNavigateToElementQuickFix(rewrittenValue, PhpBundle.message("intention.family.name.navigate.to.rewrite.expression")) : null;
    holder.problem(expressionToHighlight, getMessage()).maybeFix(fix).register();
  }

  /**
   * Collects names that appear as a plain write target at least twice, counting each nesting level
   * of a write as an entry. For example, in $a = 1; $a = 2; $b = 3; the first add for each of a
   * and b succeeds, the second add of a fails, so only the name for $a becomes a candidate.
   */
  final Collection<String> collectElementCandidates(PhpControlFlow controlFlow) {
    final Collection<String> writtenOnce = new HashSet<>();
    final Collection<String> candidates = new HashSet<>();
    PhpControlFlowUtil.processFlow(controlFlow, new PhpInstructionProcessor() {
      @Override
      public boolean processInstruction(PhpInstruction instruction) {
        if (!getInstructionClass().isInstance(instruction)) return true;
        PsiElement element = instruction.getAnchor();
        if (getElementClass().isInstance(element) && isPlainWriteAccess(element)) {
          while (getElementClass().isInstance(element)) {
            PhpStateArgumentInfo info = PhpStateArgumentInfo.tryCreateInfo(element, true);
            // HashSet.add returns false for a name already present, which marks the second and
            // later writes.
            if (info != null && !writtenOnce.add(info.getArgumentName())) {
              candidates.add(info.getArgumentName());
            }
            element = getValue(getElementClass().cast(element));
          }
        }
        return super.processInstruction(instruction);
      }
    });
    return candidates;
  }

  @Nullable
  protected PsiElement getImmediatelyRewrittenValue(PhpInstruction instruction, PhpStateArgumentInfo info) {
    // Without state info or an access instruction there is no name to compare later writes
    // against, so nothing is reported.
    if (info == null || instruction == null) {
      return null;
    }
    PhpElementOverwriteProcessor<E, I> processor = new PhpElementOverwriteProcessor<>(this, info, instruction);
    // The walk starts at the successors of the write, so the write itself is never taken as its
    // own rewrite.
    PhpControlFlowUtil.processSuccessors(instruction, false, processor);
    return processor.getImmediatelyRewrittenValue();
  }

  /**
   * Counts a variable as reachable through a reference if it is a by-reference parameter or if its
   * access instruction is a reference read or write; a later plain write could then be observed
   * elsewhere.
   */
  static boolean isRefAccess(PhpPsiElement v) {
    if (v instanceof Parameter && ((Parameter)v).isPassByRef()) return true;

    PhpAccessVariableInstruction instruction =
      PhpControlFlowUtil.getAccessInstruction(v, PhpAccessVariableInstruction.class);
    return instruction != null && (instruction.getAccess().isWriteRef() || instruction.getAccess().isReadRef());
  }

  /**
   * Accepts only the target of a simple assignment: $a = 1 passes, while a compound form such as
   * $a += 1 is a SelfAssignmentExpression and fails, since it also reads the old value.
   */
  public static boolean isPlainWriteAccess(PsiElement expression) {
    return expression.getParent() instanceof AssignmentExpression && !(expression.getParent() instanceof SelfAssignmentExpression) &&
           expression instanceof RWAccess && ((RWAccess)expression).isWriteAccess();
  }

  @Nullable
  private static String getArgumentName(PsiElement anchor) {
    PhpStateArgumentInfo currentInfo = PhpStateArgumentInfo.tryCreateInfo(anchor, true);
    return currentInfo != null ? currentInfo.getArgumentName() : null;
  }

  /**
   * Walks the successors of one write, looking for a same-name plain write and noting uncertainty.
   * Once myAmbiguous is set it stays set, so the processor yields no result even if a rewrite was
   * found on another path.
   */
  public static class PhpElementOverwriteProcessor<E extends PhpPsiElement, I extends PhpAccessInstruction> extends PhpInstructionProcessor {
    @NotNull
    private final String myArgumentName;
    private final PhpElementImmediatelyRewrittenInspectionBase<E, I> myBase;
    private boolean myAmbiguous;
    /**
     * Checkers from the start write's state info; one that accepts an instruction means that
     * instruction may depend on or change the tracked value.
     */
    private final Collection<Function<PhpInstruction, Boolean>> myCheckers;
    private final PhpInstruction myOriginalInstruction;
    private PsiElement myRewritten = null;


    public PhpElementOverwriteProcessor(PhpElementImmediatelyRewrittenInspectionBase<E, I> base,
                                        PhpStateArgumentInfo startInfo,
                                        PhpInstruction originalInstruction) {
      myCheckers = startInfo.getStateDependenciesCheckers(true);
      myArgumentName = startInfo.getArgumentName();
      myOriginalInstruction = originalInstruction;
      myBase = base;
    }

    @Override
    public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
      // A call whose callee is given by an expression other than a closure cannot be followed, so
      // the whole traversal is stopped as uncertain.
      if (isDynamicCall(instruction)) {
        //we can't know what happened inside call
        myAmbiguous = true;
        haltTraversal();
        return false;
      }
      return super.processPhpCallInstruction(instruction);
    }

    private static boolean isDynamicCall(@NotNull PhpCallInstruction instruction) {
      FunctionReference functionReference = instruction.getFunctionReference();
      // Only a reference with no name node is looked at; a named call is handed to the default
      // processing.
      if (functionReference.getNameNode() == null) {
        PsiElement functionArgument = PhpPsiUtil.unparenthesize(functionReference.getFirstPsiChild());
        if (functionArgument != null && !PhpPsiUtil.isOfType(functionArgument, PhpElementTypes.CLOSURE)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public boolean processInstruction(PhpInstruction instruction) {
      PsiElement anchor = instruction.getAnchor();
      // Widens the anchor to the enclosing field reference and then outward through array and
      // field accesses, so an access to a part is compared as the whole expression, as the start
      // write's anchor is.
      final FieldReference parentFieldReference = PhpPsiUtil.getParentOfClass(anchor, true, FieldReference.class);
      if (parentFieldReference != null) {
        anchor = parentFieldReference;
      }
      while (anchor != null && (anchor.getParent() instanceof ArrayAccessExpression || anchor.getParent() instanceof FieldReference)) {
        anchor = anchor.getParent();
      }
      // Reaching the original write again, for example around a loop, neither counts as a rewrite
      // nor stops the walk.
      if (anchor == myOriginalInstruction.getAnchor()) return true;

      if (myBase.getElementClass().isInstance(anchor)) {
        I accessInstruction = PhpControlFlowUtil.getAccessInstruction(myBase.getElementClass().cast(anchor), myBase.getInstructionClass());
        if (isPlainWriteAccess(anchor)) {
          if (myArgumentName.equals(getArgumentName(anchor))) {
            // Records the rewriting element and returns false, ending the search along this path
            // without halting the whole traversal.
            myRewritten = anchor;
            return false;
          }
          else {
            // A plain write to another name is skipped as unrelated.
            return true;
          }
        }
        if (accessInstruction != null) {
          // A non-plain access of the element kind is ignored unless a checker says it can affect
          // the tracked value.
          if (!myBase.instructionMayInvalidateDependency(myCheckers, accessInstruction)) {
            //some irrelevant element reassigned
            return true;
          }
        }
      }
      //in case of other modifications we can't say definitely
      if (instruction instanceof PhpAccessInstruction || instruction instanceof PhpCallInstruction) {
        // Any other access or call that a checker accepts might read or change the value, so the
        // result becomes uncertain and the traversal halts.
        if (myBase.instructionMayInvalidateDependency(myCheckers, instruction)) {
          myAmbiguous = true;
          haltTraversal();
          return false;
        }
      }
      return super.processInstruction(instruction);
    }

    @Override
    public boolean processExitPointInstruction(PhpExitPointInstruction instruction) {
      //execution may leave the scope here, so the result is uncertain
      myAmbiguous = true;
      return super.processExitPointInstruction(instruction);
    }

    @Nullable
    public PsiElement getImmediatelyRewrittenValue() {
      // A recorded rewrite is returned only when no uncertain case was met anywhere in the walk.
      return !myAmbiguous ?  myRewritten : null;
    }

    public boolean isAmbiguous() {
      return myAmbiguous;
    }
  }
}
