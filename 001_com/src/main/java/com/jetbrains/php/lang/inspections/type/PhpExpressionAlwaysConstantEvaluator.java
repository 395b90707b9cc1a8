/*
 * Works out whether a PHP variable read always yields the same boolean constant, and supplies a
 * quick fix that replaces such a value with a named constant. getConstantValue makes two backward
 * walks over the control flow graph from the read. The first collects the nearest writes on every
 * path and classifies their assigned expressions through ConstantValue.fromValue. Unless two or
 * more assignments agree on true or false, a second walk asks the boolean data-flow analyzer what
 * earlier branch conditions imply about the variable. The quick fix runs the introduce-constant
 * refactoring with its value taken from the ConstantValue it was built with.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInsight.intention.LowPriorityAction;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValueProvider.Result;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiEditorUtil;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.refactoring.introduce.inplace.OccurrencesChooser;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableInferredTypeAnalyzerProcessor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.type.PhpBooleanConstantValueDfaAnalyzer.BooleanConstantState;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionsAlwaysReturningBooleanValuesIndex;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseHandler;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.introduceConstant.PhpIntroduceConstantHandler;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.util.containers.ContainerUtil.getOnlyItem;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opBOOLEAN_CAST;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opNOT;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opSPACESHIP;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.tsCOMPARE_OPS;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.tsLOGICAL_OPS;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.isOfType;
import static com.jetbrains.php.lang.psi.stubs.indexes.PhpFlatCollectionIndexBase.processValues;

/**
 * Stateless holder; all members are static helpers, the nested enum and the nested quick fix
 * class.
 */
public final class PhpExpressionAlwaysConstantEvaluator {
  /**
   * A reference with more than one target counts only if every resolved function qualifies, either
   * by a declared bool-only type or by listing in the index; no resolved function at all gives
   * false.
   */
  @SuppressWarnings("ConstantConditions")
  private static boolean resolveToFunctionThatAlwaysReturnBoolean(FunctionReference value) {
    final Collection<Function> resolvedElements =
      StreamEx.of(value.multiResolve(false))
        .map(ResolveResult::getElement)
        .select(Function.class)
        .collect(Collectors.toSet());
    if (resolvedElements.isEmpty()) {
      return false;
    }

    if (ContainerUtil.all(resolvedElements, f -> PhpExpressionAlwaysConstantEvaluator.ConstantValue.isBoolean(f.getDeclaredType()))) {
      return true;
    }

    final Project project = value.getProject();
    // The index scan is cached per project and dropped on any PSI change, so repeated checks
    // within one unchanged state reuse one set of FQNs.
    final Collection<String> alwaysBooleanFQNs = CachedValuesManager.getManager(project).getCachedValue(project, () -> {
      return Result.create(getAlwaysBooleanFQNs(project), PsiModificationTracker.MODIFICATION_COUNT);
    });
    return ContainerUtil.all(resolvedElements, f -> alwaysBooleanFQNs.contains(f.getFQN()));
  }

  private static @NotNull Collection<String> getAlwaysBooleanFQNs(@NotNull Project project) {
    Collection<String> alwaysBooleanFQNs = new HashSet<>();
    // Each index entry holds a collection of FQNs; all are merged, and returning true keeps
    // processValues going over every entry in all scope.
    processValues(PhpFunctionsAlwaysReturningBooleanValuesIndex.KEY, (v, fqns) -> {
      alwaysBooleanFQNs.addAll(fqns);
      return true;
    }, GlobalSearchScope.allScope(project));
    return alwaysBooleanFQNs;
  }

  /**
   * Two or more assignments that all give TRUE, or all FALSE, settle the answer at once. A single
   * TRUE or FALSE assignment, or UNKNOWN_BOOLEAN_VALUE, falls through to the condition-based walk,
   * which reuses the recorded write instruction numbers.
   */
  public static @NotNull ConstantValue getConstantValue(PhpAccessVariableInstruction instruction) {
    final IntSet writeVariableInstructions = new IntOpenHashSet();
    final Collection<ConstantValue> assignedConstantValues = new ArrayList<>();
    final ConstantValue uniqueAssignedConstantValue = getUniqueAssignedConstantValue(instruction,
                                                                                    writeVariableInstructions,
                                                                                    assignedConstantValues);
    // UNKNOWN here means a write the walk cannot interpret, a path that reaches the entry point,
    // or a non-boolean assigned value, so no condition analysis is tried.
    if (uniqueAssignedConstantValue == ConstantValue.UNKNOWN) {
      return ConstantValue.UNKNOWN;
    }
    else if (uniqueAssignedConstantValue != null &&
             uniqueAssignedConstantValue != ConstantValue.UNKNOWN_BOOLEAN_VALUE &&
             assignedConstantValues.size() > 1) {
      return uniqueAssignedConstantValue;
    }

    // Example: "$a = f(); if ($a) { use($a); }" gives UNKNOWN_BOOLEAN_VALUE from the assignment,
    // then the true branch of "if ($a)" makes this TRUE.
    return ConstantValue.fromValue(computeConstantState(instruction, instruction.getVariableName(), writeVariableInstructions));
  }

  /**
   * This walks backwards from the read and stops each path at the nearest write of the same
   * variable. It fills writeVariableInstructions with those writes and assignedConstantValues with
   * one value per plain assignment. It returns UNKNOWN when any path is ambiguous or has no
   * assignment, UNKNOWN_BOOLEAN_VALUE when the assigned values differ, and otherwise the
   * single value. It never returns null, although it is declared nullable.
   */
  public static @Nullable ConstantValue getUniqueAssignedConstantValue(final PhpAccessVariableInstruction instruction,
                                                                       final IntSet writeVariableInstructions,
                                                                       final Collection<ConstantValue> assignedConstantValues) {
    final CharSequence variableName = instruction.getVariableName();
    final Ref<Boolean> ambiguousAssignment = Ref.create(Boolean.FALSE);
    PhpControlFlowUtil.processPredecessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        final PhpAccessInstruction.Access access = instruction.getAccess();
        // Only writes of the same variable matter; reads are passed through so the walk goes on to
        // earlier instructions.
        if (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), variableName) && !access.isRead()) {
          if (instruction.getAnchor() instanceof Variable v) {
            // Recorded before the assignment check so the second walk also stops at writes that
            // are not plain assignments, such as a static declaration.
            writeVariableInstructions.add(instruction.num());
            final AssignmentExpression assignment = PhpPsiUtil.getParentOfClass(v, AssignmentExpression.class);
            // The variable must be the left side itself; a write whose nearest enclosing
            // assignment targets something else, or one inside a static statement, cannot be read
            // as a plain value and marks the result ambiguous.
            if (assignment != null &&
                assignment.getVariable() == v &&
                PhpPsiUtil.getParentOfClass(assignment, PhpStaticStatement.class) == null) {
              ConstantValue value = ConstantValue.fromValue(assignment.getValue(), true);
              assignedConstantValues.add(value);
            }
            else {
              ambiguousAssignment.set(Boolean.TRUE);
            }
            // Returning false ends this path at its nearest write; earlier writes on the same path
            // are shadowed and never inspected.
            return false;
          }
        }
        return true;
      }

      @Override
      public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
        final CharSequence baseVariableName = PhpVariableInferredTypeAnalyzerProcessor.getBaseVariableName(instruction);
        if (PhpLangUtil.equalsVariableNames(baseVariableName, variableName)) {
          // Writing an element of the variable, as in "$a[0] = 1", changes its value in a way no
          // single assigned value captures.
          if (instruction.getAccess().isWrite()) {
            ambiguousAssignment.set(Boolean.TRUE);
            return false;
          }
        }
        return true;
      }

      @Override
      public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
        // Reaching the entry point means some path has no assignment, so the value may come from a
        // parameter or be undefined.
        ambiguousAssignment.set(Boolean.TRUE);
        return true;
      }
    });

    if (ambiguousAssignment.get() || assignedConstantValues.isEmpty() || assignedConstantValues.contains(
      ConstantValue.UNKNOWN)) {
      return ConstantValue.UNKNOWN;
    }
    else if (EnumSet.copyOf(assignedConstantValues).size() > 1) {
      return ConstantValue.UNKNOWN_BOOLEAN_VALUE;
    }

    return getOnlyItem(EnumSet.copyOf(assignedConstantValues));
  }

  /**
   * Collects at most one state per path: the first earlier condition that constrains the variable,
   * or AMBIGUOUS when a recorded write or the entry point comes first.
   */
  private static BooleanConstantState computeConstantState(final PhpAccessVariableInstruction instruction,
                                                           final CharSequence variableName,
                                                           final IntSet writeVariableInstructions) {
    final int initialInstructionNum = instruction.num();
    final Collection<BooleanConstantState> constantStateRef = EnumSet.noneOf(BooleanConstantState.class);

    PhpControlFlowUtil.processPredecessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processInstruction(PhpInstruction instruction) {
        // A write reached before any constraining condition means the value on this path comes
        // from the write, not from a branch test.
        if (writeVariableInstructions.contains(instruction.num())) {
          constantStateRef.add(BooleanConstantState.AMBIGUOUS);
          return false;
        }
        return true;
      }

      @Override
      public boolean processConditionInstruction(PhpConditionInstruction instruction) {
        // Once any path is ambiguous the result is fixed, so further paths are cut short.
        if (constantStateRef.contains(BooleanConstantState.AMBIGUOUS)) {
          return false;
        }

        // Only conditions numbered before the read are used; a later-numbered one, such as a loop
        // condition reached through a back edge, ends the path without adding a state.
        if (instruction.num() < initialInstructionNum) {
          final PhpBooleanConstantValueDfaAnalyzer analyzer = new PhpBooleanConstantValueDfaAnalyzer();
          // getResult gives the branch outcome on this path, so "if ($a)" yields TRUE for $a on
          // its true edge and FALSE on its false edge.
          final Map<String, BooleanConstantState> map = analyzer.performDFA(instruction.getCondition(), instruction.getResult());
          final BooleanConstantState computedConstantState = map.get(variableName.toString());
          if (computedConstantState != null) {
            // A state that differs from one found on another path makes the result AMBIGUOUS; the
            // same state again leaves the set unchanged.
            if (!constantStateRef.isEmpty() && !constantStateRef.contains(computedConstantState)) {
              constantStateRef.add(BooleanConstantState.AMBIGUOUS);
            }
            else {
              constantStateRef.add(computedConstantState);
            }
            return false;
          }
          // The condition says nothing about this variable, so the walk continues to earlier
          // instructions.
          return true;
        }

        return false;
      }

      @Override
      public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
        constantStateRef.add(BooleanConstantState.AMBIGUOUS);
        return true;
      }
    });
    // Exactly one collected state is returned; an empty set or any set with two entries, such as
    // {TRUE, AMBIGUOUS}, gives AMBIGUOUS.
    return getOnlyItem(constantStateRef, BooleanConstantState.AMBIGUOUS);
  }

  /**
   * TRUE and FALSE are known literals; UNKNOWN_BOOLEAN_VALUE means the value is a boolean not
   * known in advance, and UNKNOWN means the value is not known to be a boolean at all.
   */
  public enum ConstantValue {
    TRUE {
      @Override
      public PsiElement createPsi(@NotNull Project project) {
        return PhpPsiElementFactory.createConstantReference(project, "true");
      }
    }, FALSE {
      @Override
      public PsiElement createPsi(@NotNull Project project) {
        return PhpPsiElementFactory.createConstantReference(project, "false");
      }
    }, UNKNOWN, UNKNOWN_BOOLEAN_VALUE;

    /**
     * Only TRUE and FALSE override this, so callers must not ask the two unknown values for PSI.
     */
    public PsiElement createPsi(@NotNull Project project) {
      throw new UnsupportedOperationException();
    }

    /**
     * All comparison operators except the spaceship operator, which yields an integer, plus the
     * logical operators; each of these produces a boolean.
     */
    private static final TokenSet BOOLEAN_TOKENS = TokenSet.orSet(TokenSet.andNot(tsCOMPARE_OPS, TokenSet.create(opSPACESHIP)),
                                                                  tsLOGICAL_OPS);

    /**
     * The resolve flag allows resolving function calls against declarations and the index, which
     * can be costly; without it a call always gives UNKNOWN.
     */
    public static @NotNull ConstantValue fromValue(@Nullable PsiElement value, boolean resolve) {
      value = PhpPsiUtil.unparenthesize(value);
      if (value instanceof PhpIsset || value instanceof PhpEmpty) {
        return UNKNOWN_BOOLEAN_VALUE;
      }
      if (PhpLangUtil.isTrue(value)) {
        return TRUE;
      }
      if (PhpLangUtil.isFalse(value)) {
        return FALSE;
      }
      // Matches "!x", "(bool)x" and boolean binary operations, all of which give a boolean whose
      // value is not known here.
      if ((value instanceof UnaryExpression && isOfType(value, PhpElementTypes.INFIX_EXPRESSION) &&
           isOfType(((UnaryExpression)value).getOperation(), opNOT)) ||
          (value instanceof UnaryExpression && isOfType(value, PhpElementTypes.CAST_EXPRESSION) &&
           isOfType(((UnaryExpression)value).getOperation(), opBOOLEAN_CAST)) ||
          (value instanceof BinaryExpression && BOOLEAN_TOKENS.contains(((BinaryExpression)value).getOperationType()))) {
        return UNKNOWN_BOOLEAN_VALUE;
      }
      else if (value instanceof TernaryExpression) {
        final ConstantValue trueVariantConstantValue = fromValue(((TernaryExpression)value).getTrueVariant(), resolve);
        final ConstantValue falseVariantConstantValue = fromValue(((TernaryExpression)value).getFalseVariant(), resolve);
        if (trueVariantConstantValue == falseVariantConstantValue) {
          return trueVariantConstantValue;
        }
        // Example: "$c ? true : true" gives TRUE, "$c ? true : false" gives UNKNOWN_BOOLEAN_VALUE,
        // and "$c ? true : 1" gives UNKNOWN because one branch may not be boolean.
        return trueVariantConstantValue == UNKNOWN || falseVariantConstantValue == UNKNOWN ? UNKNOWN : UNKNOWN_BOOLEAN_VALUE;
      }
      else if (resolve && value instanceof FunctionReference &&
               !(value instanceof MethodReference) &&
               resolveToFunctionThatAlwaysReturnBoolean((FunctionReference)value)) {
        return UNKNOWN_BOOLEAN_VALUE;
      }
      return UNKNOWN;
    }

    protected static boolean isBoolean(PhpType type) {
      // Example: "\bool|\false" is boolean, while "\bool|\null" is not, and neither is "\true",
      // since only "\false" and "\bool" are filtered out; an empty type is never boolean.
      return !type.isEmpty() && type.filterOut(t -> "\\false".equals(t) || "\\bool".equals(t)).isEmpty();
    }

    public String getPresentableName() {
      // Gives "true" or "false" for the constant values, which fill the family name message of the
      // quick fix.
      return StringUtil.toLowerCase(name());
    }

    /**
     * AMBIGUOUS and null both become UNKNOWN, so condition analysis never yields
     * UNKNOWN_BOOLEAN_VALUE.
     */
    public static ConstantValue fromValue(@Nullable BooleanConstantState state) {
      if (state == BooleanConstantState.TRUE) {
        return TRUE;
      }
      if (state == BooleanConstantState.FALSE) {
        return FALSE;
      }
      return UNKNOWN;
    }
  }

  public static final class PhpIntroduceConstantQuickFix implements LocalQuickFix, LowPriorityAction {
    /**
     * Must be TRUE or FALSE, because the handler below builds the constant value through
     * createPsi.
     */
    private final PhpExpressionAlwaysConstantEvaluator.ConstantValue myValue;

    public PhpIntroduceConstantQuickFix(PhpExpressionAlwaysConstantEvaluator.ConstantValue value) {
      myValue = value;
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("introduce.named.constant.for.value.0", myValue.getPresentableName());
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      final Editor editor = PsiEditorUtil.findEditor(descriptor.getStartElement());
      final PhpIntroduceConstantHandler handler = getIntroduceConstantHandler(project);

      try {
        handler.invoke(handler.getIntroduceContext(editor, descriptor.getStartElement()));
      }
      catch (PhpIntroduceBaseHandler.RefactoringErrorException err) {
        CommonRefactoringUtil.showErrorHint(project, editor, err.getMessage(), handler.getRefactoringName(), null);
      }
    }

    @Override
    public boolean startInWriteAction() {
      // The platform does not wrap applyFix in a write action, leaving write access to the
      // introduce handler.
      return false;
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
      final Editor editor = PsiEditorUtil.findEditor(previewDescriptor.getStartElement());
      final PhpIntroduceConstantHandler handler = getIntroduceConstantHandler(project);
      try {
        final PhpIntroduceContext introduceContext = handler.getIntroduceContext(editor, previewDescriptor.getStartElement());
        // Runs the refactoring directly with every occurrence replaced, skipping interactive
        // choices, so the preview copy shows the full change.
        handler.doRefactoring(introduceContext, handler.getInplaceIntroduceSettings(introduceContext, OccurrencesChooser.ReplaceChoice.ALL));
      }
      catch (PhpIntroduceBaseHandler.RefactoringErrorException ignored) {
      }
      // A failed refactoring is ignored, and the diff of the preview copy is shown as it stands.
      return IntentionPreviewInfo.DIFF;
    }

    private @NotNull PhpIntroduceConstantHandler getIntroduceConstantHandler(@NotNull Project project) {
      return new PhpIntroduceConstantHandler() {
        @Override
        protected boolean isSupportedScope(@Nullable PsiElement scope, @NotNull PsiElement expression) {
          // Accepting every scope lets the fix run wherever the inspection reports the value.
          return true;
        }

        @Override
        protected PsiElement getConstantValue(@NotNull PhpIntroduceContext introduceContext) {
          // The new constant gets a freshly created "true" or "false" literal as its value.
          return myValue.createPsi(project);
        }
      };
    }
  }
}
