/*
 * Reports writes into a local array, and keys of an array literal assigned to a variable, whose
 * stored values are never read later in the enclosing function's control flow. Each candidate is
 * filtered by scope, variable kind and inferred type, then checked by walking the instruction
 * graph forward with an overwrite processor. When a reported element write goes to an array that
 * reached the variable only as a non-by-ref parameter, a quick fix inserts `&` before that
 * parameter. The static helpers trace assignments backwards and are public for reuse.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModCommandAction;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpArrayIndexImmediatelyRewrittenInspection;
import com.jetbrains.php.lang.inspections.PhpElementImmediatelyRewrittenInspectionBase;
import com.jetbrains.php.lang.inspections.PhpElementImmediatelyRewrittenInspectionBase.PhpElementOverwriteProcessor;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpRangeCheckDfaBasedTypeState;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;
import com.jetbrains.php.lang.inspections.type.PhpExpressionAlwaysNullInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see PhpArrayIndexImmediatelyRewrittenInspection
 */
public final class PhpArrayWriteIsNotUsedInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
        if (PhpPsiUtil.getScopeHolder(expression) instanceof PhpFile) {
          // file can be included somewhere => we cant guarantee unused => skip it
          return;
        }

        // Null when the expression has no array-access instruction in the flow graph; nothing can
        // be proven then.
        PhpArrayAccessInstruction instruction = PhpControlFlowUtil.getAccessInstruction(expression, PhpArrayAccessInstruction.class);
        if (instruction == null) return;

        PhpAccessInstruction.Access access = instruction.getAccess();
        // Only writes are candidates; reads are the uses the forward walk looks for.
        if (!access.isWrite()) return;

        // For `$a['x']['y'] = 1` this yields `$a`; bases such as a call result are not variables
        // and are skipped.
        Variable variable = extractBaseVariable(expression);
        if (variable == null) return;

        CharSequence variableName = variable.getName();
        // Superglobals stay visible outside the function, so a write to them can be read
        // elsewhere.
        if (PhpLangUtil.isSuperGlobal(variableName)) return;

        // Skips variables the other inspection reports as referenced, and variables whose inferred
        // type is not an array, since a write there may be seen through another name or may not be
        // an array write at all.
        if (PhpArrayUsedOnlyForWriteInspection.isReferenced(variable) || isNotArray(variable)) {
          return;
        }
        // A null info makes followingReadAccessExists return true, so expressions the state info
        // can't describe are never reported.
        if (!followingReadAccessExists(instruction, PhpStateArgumentInfo.tryCreateInfo(expression, true))) {
          // getOnlyItem returns null unless every path back to this write yields one and the same
          // assigned element; only when that element is a parameter is the by-ref fix offered,
          // because the write would then reach the caller.
          PsiElement onlyAssignedElement = ContainerUtil.getOnlyItem(getAssignedElements(expression, variableName, instruction));
          ModCommandAction fix = onlyAssignedElement instanceof Parameter parameter ? new PhpAddByRefToParameterQuickFix(parameter) : null;
          // With a null fix, maybeFix adds no fix and the problem is still registered.
          holder.problem(expression, PhpBundle.message("inspection.message.array.write.access.unused")).highlight(
            ProblemHighlightType.LIKE_UNUSED_SYMBOL).maybeFix(fix).register();
        }
      }

      @Override
      public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
        PhpPsiElement variable = assignmentExpression.getVariable();
        PhpPsiElement value = assignmentExpression.getValue();
        // Only literal array assignments such as `$a = ['k' => 1]` have keys to check.
        if (!(value instanceof ArrayCreationExpression)) return;

        if (PhpPsiUtil.getScopeHolder(assignmentExpression) instanceof PhpFile) {
          // file can be included somewhere => we cant guarantee unused => skip it
          return;
        }
        // In `$b = $a = [...]` the array also flows into `$b`, so its keys can't be judged unused
        // through `$a`.
        if (PhpCodeInsightUtil.isResultUsed(assignmentExpression)) {
          return;
        }

        if (!(variable instanceof Variable) || PhpExpressionAlwaysNullInspection.isReferenced((Variable)variable)) {
          return;
        }

        // The callback runs once per key of the literal, with that key's state info and
        // instruction; each key without a later read is reported on the element that holds it.
        PhpArrayIndexImmediatelyRewrittenInspection.processAssignedArrayKeyInfos(assignmentExpression, (info, instruction, key) -> {
          if (!followingReadAccessExists(instruction, info)) {
            holder.registerProblem(key.getParent(), PhpBundle.message("inspection.message.array.key.unused"),
                                   ProblemHighlightType.LIKE_UNUSED_SYMBOL);
          }
        });
      }

      // Returns true, meaning "treat as used", when there is no info, when the forward walk ended
      // ambiguous, or when it recorded a value.
      private static boolean followingReadAccessExists(PhpInstruction instruction, PhpStateArgumentInfo expressionInfo) {
        if (expressionInfo == null) return true;

        PhpElementOverwriteProcessor<ArrayAccessExpression, PhpArrayAccessInstruction>
          processor = new PhpElementOverwriteProcessor<>(createBase(expressionInfo), expressionInfo, instruction) {
          @Override
          public boolean processExitPointInstruction(PhpExitPointInstruction instruction) {
            return true; // array is unused on exit
          }
        };
        PhpControlFlowUtil.processSuccessors(instruction, false, processor);

        // If neither result is set, no path from the write reached anything the processor counts,
        // and the caller reports the write.
        return processor.getImmediatelyRewrittenValue() != null || processor.isAmbiguous();
      }
    };
  }

  /**
   * Follows `getValue()` through nested accesses down to the innermost base: `$a[1][2]` goes to
   * `$a[1]`, then to `$a`.
   */
  private static @Nullable Variable extractBaseVariable(ArrayAccessExpression expression) {
    PsiElement e = expression;
    while (e instanceof ArrayAccessExpression) {
      e = ((ArrayAccessExpression)e).getValue();
    }
    return ObjectUtils.tryCast(e, Variable.class);
  }

  /**
   * Drops every non-mixed, non-extendable primitive part of the inferred type before the array
   * check, so `int|array` is reduced to `array` and counts as an array.
   */
  public static boolean isNotArray(PsiElement e) {
    PhpType type = new PhpType()
      .add(e)
      .global(e.getProject())
      .filterOut(t -> !PhpType.isMixedType(t) && PhpType.isNotExtendablePrimitiveType(t));
    return !PhpType.isArray(type);
  }

  /**
   * Walks predecessors of the instruction, collecting per path the nearest value assigned to the
   * variable, or the parameter if a path reaches function entry. Any write by reference, write
   * without a known value, or read by reference halts the whole walk and makes the result empty. A
   * null instruction also gives an empty list.
   */
  public static Collection<PsiElement> getAssignedElements(PsiElement expression,
                                                           CharSequence variableName,
                                                           @Nullable PhpInstruction instruction) {
    if (instruction == null) {
      return Collections.emptyList();
    }
    Collection<PsiElement> res = new ArrayList<>();
    // A Ref lets the anonymous processor set the flag that the method returns after the walk.
    Ref<Boolean> ambiguous = new Ref<>(false);
    PhpControlFlowUtil.processPredecessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), variableName)) {
          PhpAccessInstruction.Access access = instruction.getAccess();
          // A reference write such as `$a = &$b` ties the contents to another variable, so no
          // single assigned value can be named.
          if (access.isWriteRef()) {
            ambiguous.set(true);
            haltTraversal();
            return false;
          }
          // For `$a = []` the assigned value is the `[]` literal; returning false here without
          // halting stops only this path and keeps the others going.
          PsiElement value = ((PhpAccessVariableInstructionImpl)instruction).getAssignedValue();
          if (value != null) {
            res.add(value);
            return false;
          }
          // A write with no recorded value, or a read by reference, may change the contents in
          // ways this walk can't follow.
          if (access.isWrite() || access.isReadRef()) {
            ambiguous.set(true);
            haltTraversal();
            return false;
          }
        }
        return super.processAccessVariableInstruction(instruction);
      }

      @Override
      public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
        // Reaching entry means some path has no assignment, so the value must come from a
        // same-named non-by-ref parameter; otherwise its origin is unknown.
        Parameter parameter = findNonPassByRefParameter(expression, variableName);
        if (parameter == null) {
          ambiguous.set(true);
          haltTraversal();
        }
        else {
          res.add(parameter);
        }
        return super.processEntryPointInstruction(instruction);
      }
    });
    // One entry is added per path, so two branches assigning different literals give two elements
    // and the caller's getOnlyItem then yields null.
    return ambiguous.get() ? Collections.emptyList() : res;
  }

  /**
   * Takes the nearest enclosing function and its first parameter with a matching name; returns
   * null outside a function, on no match, or when that parameter is already by reference.
   */
  private static Parameter findNonPassByRefParameter(PsiElement expression, CharSequence variableName) {
    Function function = PhpPsiUtil.getParentOfClass(expression, Function.class);
    Parameter parameter = function != null
                          ? ContainerUtil.find(function.getParameters(),
                                               candidate -> PhpLangUtil.equalsParameterNames(candidate.getName(), variableName))
                          : null;
    return parameter != null && !parameter.isPassByRef() ? parameter : null;
  }

  /**
   * Adapts the generic overwrite base to array-access elements and instructions for the forward
   * walk in followingReadAccessExists.
   */
  private static PhpElementImmediatelyRewrittenInspectionBase<ArrayAccessExpression, PhpArrayAccessInstruction> createBase(
    PhpStateArgumentInfo arrayAccessInfo) {
    return new PhpElementImmediatelyRewrittenInspectionBase<>() {
      @Override
      protected Class<ArrayAccessExpression> getElementClass() {
        return ArrayAccessExpression.class;
      }

      @Override
      protected Class<PhpArrayAccessInstruction> getInstructionClass() {
        return PhpArrayAccessInstruction.class;
      }

      @Override
      protected PsiElement getValue(ArrayAccessExpression element) {
        return element.getValue();
      }

      @Override
      protected @Nls @NotNull String getMessage() {
        return PhpBundle.message("inspection.message.array.index.immediately.rewritten.before.accessing");
      }


      @Override
      protected boolean instructionMayInvalidateDependency(
        Collection<? extends java.util.function.Function<PhpInstruction, Boolean>> checkers,
        PhpInstruction instruction) {
        if (arrayAccessInfo instanceof PhpStateArgumentInfo.PhpArrayStateArgumentInfo && ((PhpStateArgumentInfo.PhpArrayStateArgumentInfo)arrayAccessInfo).getIndex() == null) {
          // arrayAccessInfo is a nested `$array[index]` access where index is dynamic => we don't know which index is assigned => we can process any dynamic index in outer $array
          checkers = ContainerUtil.union(checkers, Collections.singleton(createAnyDynamicArrayAccessDependency(arrayAccessInfo.getBaseInfo())));
        }
        return super.instructionMayInvalidateDependency(checkers, instruction);
      }
    };
  }

  /**
   * Builds a checker on the base variable's name and element predicate, added only for
   * dynamic-index accesses so that any dynamic index in the outer array counts.
   */
  private static java.util.function.Function<PhpInstruction, Boolean> createAnyDynamicArrayAccessDependency(PhpStateArgumentInfo info) {
    return PhpRangeCheckDfaBasedTypeState.PhpVariableRangeCheckDfaBasedTypeState.createArrayNameDependency(info, info.getArgumentName(), info.getElementPredicate(), true);
  }

  /**
   * Adds `&` to the parameter so element writes made inside the function reach the caller's array.
   */
  private static class PhpAddByRefToParameterQuickFix extends PsiUpdateModCommandAction<Parameter> {
    /**
     * The parameter name is captured at construction and used only in the presentation text.
     */
    private final @NotNull @NlsSafe String myName;

    private PhpAddByRefToParameterQuickFix(Parameter parameter) {
      super(parameter);
      myName = parameter.getName();
    }

    @Override
    protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull Parameter element) {
      return Presentation.of(PhpBundle.message("intention.name.add.to.parameter", myName));
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull Parameter startElement, @NotNull ModPsiUpdater updater) {
      // Already by reference, so inserting another `&` would produce invalid code.
      if (startElement.isPassByRef()) {
        return;
      }
      // handle variadic "...$param"
      PsiElement anchorToInsertRefBefore = PhpPsiUtil.getChildOfType(startElement, PhpTokenTypes.opVARIADIC);
      // For `...$p` the anchor is the variadic token, giving `&...$p`; otherwise the name, giving
      // `&$p`.
      if (anchorToInsertRefBefore == null) {
        anchorToInsertRefBefore = startElement.getNameIdentifier();
      }
      if (anchorToInsertRefBefore != null) {
        // The `&` token is taken from a parsed dummy function header, because a lone token can't
        // be created directly; `fn` holds that token, not a function.
        PsiElement fn = PhpPsiElementFactory.createFromText(context.project(), PhpTokenTypes.opBIT_AND, "function a(&$f) {}");
        startElement.addBefore(fn, anchorToInsertRefBefore);
      }
    }

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.to.parameter");
    }
  }
}
