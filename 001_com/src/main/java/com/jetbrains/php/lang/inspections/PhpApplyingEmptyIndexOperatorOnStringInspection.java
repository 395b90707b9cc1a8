/*
 * Reports writes through an empty index operator, such as $s[] = 'x', when the indexed value
 * resolves to a string, and offers up to two quick fixes. The visitor applies cheap syntactic
 * filters first and runs type resolution last. getTypedValue peels nested array accesses down to
 * the base value, and the type check and both fixes share it. One fix removes the empty brackets
 * and the other rewrites the assignment as a concatenation assignment. Each fix is offered only
 * when its own availability check passes.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpVariableDocDeclarationInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableDocDeclaredTypeAnalyzerProcessor;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.codeSmell.PhpConcatenationWithEmptyStringCanBeInlinedInspection;
import com.jetbrains.php.lang.inspections.codeStyle.PhpDangerousArrayInitializationInspection;
import com.jetbrains.php.lang.inspections.type.PhpCastIsUnnecessaryInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpApplyingEmptyIndexOperatorOnStringInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
        if (expression.getParent() instanceof ArrayAccessExpression) return; // great to detect error on the outer most expression
        // An index with a value, as in $s[0] = 'x', is ordinary string offset access; only $s[]
        // (no index, or an index without a value) goes on.
        if (expression.getIndex() != null && expression.getIndex().getValue() != null) return;
        if (!expression.isWriteAccess()) return;
        // The type check runs last because it resolves types globally, which costs the most of
        // these filters.
        if (!isRealValueTypeEqualsString(expression)) return;

        // The list may end up empty; the problem is still registered, only without fixes.
        Collection<LocalQuickFix> quickFixes = new ArrayList<>();
        if (RemoveEmptyIndexOperatorQuickFix.isAvailable(expression)) {
          quickFixes.add(RemoveEmptyIndexOperatorQuickFix.INSTANCE);
        }
        if (isPossibleToReplaceWithConcatenation(expression)) {
          quickFixes.add(ReplaceWithConcatenationQuickFix.INSTANCE);
        }

        holder.registerProblem(expression,
                               PhpBundle.message("inspection.php.empty.index.operator.not.supported.for.strings"),
                               quickFixes.toArray(LocalQuickFix.EMPTY_ARRAY));
      }
    };
  }

  /**
   * Returns true only when the base value can be a string, its real type is unknown or exactly
   * string, and that real type resolves globally to exactly string.
   */
  public static boolean isRealValueTypeEqualsString(@NotNull ArrayAccessExpression expression) {
    PhpTypedElement typedValue = getTypedValue(expression);
    if (typedValue == null) return false;

    if (!PhpType.intersectsGlobal(expression.getProject(), PhpType.STRING, typedValue.getType())) return false;

    // check real type
    PhpType realType = getRealType(typedValue);
    // Example: a real type of int is neither empty after filtering unknowns nor string, so the
    // method returns false; an empty real type passes and is decided by the global resolution
    // below.
    if (!realType.filterUnknown().isEmpty() && !realType.filterUnknown().equals(PhpType.STRING)) return false;

    PhpType type = realType.global(expression.getProject());

    return PhpType.STRING.equals(type);
  }

  /**
   * For $s[] = 'x' this is true. For $s[] .= 'x' it is false, and it is also false when the access
   * is not inside any assignment.
   */
  private static boolean isPossibleToReplaceWithConcatenation(@NotNull ArrayAccessExpression expression) {
    AssignmentExpression assignmentExpression = PhpPsiUtil.getParentOfClass(expression, AssignmentExpression.class);
    if (assignmentExpression == null) return false;
    SelfAssignmentExpression selfAssignmentExpression = ObjectUtils.tryCast(assignmentExpression, SelfAssignmentExpression.class);
    return selfAssignmentExpression == null || !PhpPsiUtil.isOfType(selfAssignmentExpression.getOperation(), PhpTokenTypes.opCONCAT_ASGN);
  }

  /**
   * Recurses through concatenations, so '' . ('' . '') counts as empty while 'a' . '' and non-PHP
   * elements do not.
   */
  public static boolean isEmptyStringExpression(@Nullable PsiElement element) {
    PhpPsiElement phpElement = ObjectUtils.tryCast(PhpPsiUtil.unparenthesize(element), PhpPsiElement.class);
    if (phpElement == null) return false;
    if (PhpConcatenationWithEmptyStringCanBeInlinedInspection.isEmptyStringLiteral(phpElement)) return true;

    ConcatenationExpression concatenation = ObjectUtils.tryCast(phpElement, ConcatenationExpression.class);
    if (concatenation != null) {
      return isEmptyStringExpression(concatenation.getLeftOperand()) && isEmptyStringExpression(concatenation.getRightOperand());
    }
    return false;
  }

  /**
   * Follows nested accesses to the innermost value: for $s[][] it recurses from $s[] to $s.
   * Returns null when that value is not typed.
   */
  static @Nullable PhpTypedElement getTypedValue(@NotNull ArrayAccessExpression arrayAccessExpression) {
    PhpPsiElement value = arrayAccessExpression.getValue();
    if (value instanceof ArrayAccessExpression) {
      return getTypedValue((ArrayAccessExpression)value);
    }
    return ObjectUtils.tryCast(value, PhpTypedElement.class);
  }

  /**
   * Takes the real type from one of three sources: nothing for a parameter without a real type,
   * the declared type for a field reference, and otherwise AST inference restricted to
   * doc-declared variable types.
   */
  private static @NotNull PhpType getRealType(@NotNull PhpTypedElement element) {
    if (PhpCastIsUnnecessaryInspection.parameterWithoutRealType(element)) {
      // parameter without real types definitely cannot be string, otherwise it would be a real type
      return PhpType.EMPTY;
    }
    if (element instanceof FieldReference) {
      return getFieldDeclaredType((FieldReference)element);
    }
    return PhpTypeInfo.getTypeFromAST(element, new PhpTypeAnalyserVisitor() {
      @Override
      protected boolean extractTypeFromArrayAccessExpression(ArrayAccessExpression arrayAccessExpression) {
        // var declared type should not depend on list context
        return true;
      }

      @Override
      public void visitPhpVariable(Variable variable) {
        // ast inference should consider only variable doc declared, if processVariableDocDeclarationInstruction return false, then there are syntax error
        addInferredType(variable, new PhpVariableDocDeclaredTypeAnalyzerProcessor(variable) {
          @Override
          public boolean processVariableDocDeclarationInstruction(PhpVariableDocDeclarationInstruction instruction) {
            return true;
          }
        });
      }
    });
  }

  /**
   * An unresolved reference or a non-field target yields EMPTY, which lets the caller skip the
   * real-type filter.
   */
  private static PhpType getFieldDeclaredType(@NotNull FieldReference fieldReference) {
    Field field = ObjectUtils.tryCast(fieldReference.resolve(), Field.class);
    return field == null ? PhpType.EMPTY : field.getDeclaredType().global(fieldReference.getProject());
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // The inspection is limited to PHP 7.1 and newer language levels.
    return PhpLanguageLevel.PHP710;
  }

  public static class RemoveEmptyIndexOperatorQuickFix extends PsiUpdateModCommandQuickFix {
    public static final RemoveEmptyIndexOperatorQuickFix INSTANCE = new RemoveEmptyIndexOperatorQuickFix();

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.remove.empty.index.operator");
    }

    /**
     * The element is the reported outermost access, so for $s[][] = 'x' the whole chain is
     * replaced and the result is $s = 'x'.
     */
    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      ArrayAccessExpression arrayAccessExpression = ObjectUtils.tryCast(element, ArrayAccessExpression.class);
      if (arrayAccessExpression == null) return;

      PhpTypedElement value = getTypedValue(arrayAccessExpression);
      if (value != null) {
        arrayAccessExpression.replace(value.copy());
      }
    }

    /**
     * Outside a direct assignment the fix is always available. Inside one, dropping the brackets
     * turns an append into an overwrite, so the value is checked to be empty beforehand.
     */
    static boolean isAvailable(@NotNull ArrayAccessExpression expression) {
      if (!(expression.getParent() instanceof AssignmentExpression)) return true;

      Variable variable = ObjectUtils.tryCast(getTypedValue(expression), Variable.class);
      if (variable == null) return false;
      // The fix is withheld when the access is reported as repeatable, because then the same write
      // runs more than once on a growing value.
      if (PhpDangerousArrayInitializationInspection.isRepeatable(expression, PhpArrayAccessInstruction.class)) return false;

      return hasEmptyStringValue(variable);
    }

    /**
     * Walks backward over earlier accesses of the variable and classifies each plain assignment
     * that writes it. Any non-empty assignment returns false. Otherwise one empty assignment
     * returns true, and with no assignment found the result is true unless the variable is a
     * parameter.
     */
    private static boolean hasEmptyStringValue(@NotNull Variable variable) {
      PhpAccessVariableInstruction originalInstruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
      if (originalInstruction == null) return false;

      final Ref<Boolean> canBeEmpty = new Ref<>(false);
      final Ref<Boolean> canBeNonEmpty = new Ref<>(false);
      PhpControlFlowUtil.processPreviousVariableAccesses(originalInstruction, false, new PhpInstructionProcessor() {
        @Override
        public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
          // Reads carry no value information, so they are skipped and the walk continues.
          if (!instruction.getAccess().isWrite()) return true;

          Variable v = (Variable)instruction.getAnchor();
          AssignmentExpression assignment = PhpPsiUtil.getParentOfClass(v, AssignmentExpression.class);
          // Writes that are not the left side of an assignment, such as a nested target, are
          // skipped.
          if (assignment == null || assignment.getVariable() != v) return true;

          if (isEmptyStringExpression(assignment.getValue())) {
            // Something like $s .= '' leaves the prior value in place, so the walk keeps going
            // back to find the real initialization.
            if (assignment instanceof SelfAssignmentExpression) return true;

            canBeEmpty.set(true);
          }
          else {
            canBeNonEmpty.set(true);
          }
          // Returning false tells the processor not to continue past this write, since this
          // assignment decides the value.
          return false;
        }
      });
      if (canBeNonEmpty.get()) return false;
      if (canBeEmpty.get()) return true;

      // With no assignment found, a local variable starts undefined and so counts as empty; a
      // parameter may arrive holding any string.
      return !PhpDangerousArrayInitializationInspection.isParameter(variable);
    }
  }

  public static class ReplaceWithConcatenationQuickFix extends PsiUpdateModCommandQuickFix {
    public static final ReplaceWithConcatenationQuickFix INSTANCE = new ReplaceWithConcatenationQuickFix();

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.concatenation");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      ArrayAccessExpression arrayAccessExpression = ObjectUtils.tryCast(element, ArrayAccessExpression.class);
      if (arrayAccessExpression == null) return;

      AssignmentExpression assignmentExpression = PhpPsiUtil.getParentOfClass(arrayAccessExpression, AssignmentExpression.class);
      // An assignment without a right-hand side gives nothing to concatenate, so the fix does
      // nothing.
      if (assignmentExpression == null || assignmentExpression.getValue() == null) return;

      // The template builds "$a .= <right-hand side text>", and its $a variable is then swapped
      // for the base value. For example, $s[] = 'x' becomes $s .= 'x'.
      SelfAssignmentExpression newExpression = PhpPsiElementFactory.createFirstFromText(project, SelfAssignmentExpression.class,
                                                                                        String.format("$a .= %s",
                                                                                                      assignmentExpression.getValue().getText()));
      assert newExpression != null && newExpression.getVariable() != null;
      PhpTypedElement value = getTypedValue(arrayAccessExpression);
      if (value == null) return;
      newExpression.getVariable().replace(value);
      // The whole enclosing assignment is replaced, not just the array access, so the old "="
      // operator is removed together with it.
      assignmentExpression.replace(newExpression);
    }
  }
}
