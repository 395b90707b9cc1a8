/*
 * Reports spread elements inside PHP array literals whose unpacked value may have string keys, for
 * language levels below PHP 8.1, and offers to rewrite the literal as an array_merge call. The
 * visitor keeps only the spread children of a literal and passes each to arrayContainsStringKey.
 * It registers one problem per match, and all of them share a single quick fix bound to the
 * enclosing literal. Key types come from the operand's type set, keeping only array-key signatures
 * and stripping their two-character prefix. A variable is skipped when a backward control-flow
 * walk finds an earlier by-reference read or an access inside an unset statement.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpKeyTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnpackingArraysWithStringKeysInspection extends PhpInspection {
  /**
   * Rewrites the whole array literal, not just the flagged spread, so a literal with several bad
   * spreads is fixed in one step.
   */
  private static class PhpReplaceWithArrayMergeQuickFix extends PsiUpdateModCommandAction<ArrayCreationExpression> {
    private PhpReplaceWithArrayMergeQuickFix(@NotNull ArrayCreationExpression element) {
      super(element);
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull ArrayCreationExpression element, @NotNull ModPsiUpdater updater) {
      // The call text is parsed into a PSI function reference and then replaces the literal in
      // place, so [...$a, 1] becomes array_merge($a, [1]).
      FunctionReference callArrayMerge = PhpPsiElementFactory.createFunctionReference(context.project(),
                                                                                      String.format("array_merge(%s)",
                                                                                                    constructArguments(element)));
      element.replace(callArrayMerge);
    }

    @NotNull
    private static String constructArguments(@NotNull ArrayCreationExpression creationExpression) {
      // A spread child's last child is taken as the argument text, so "...$a" contributes "$a", and
      // any other element is wrapped in its own array literal. For [...$a, ...$b] this builds "$a, $b".
      List<String> arguments = ContainerUtil.map(ArrayCreationExpressionImpl.children(creationExpression),
                                                 op -> ArrayCreationExpressionImpl.isUnpackedArrayArgument(op)
                                                       ? ((PhpPsiElement)op).getLastChild().getText()
                                                       : "[" + op.getText() + "]");
      return StringUtil.join(arguments, ", ");
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.array.merge.expression");
    }
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // The visitor separately returns early from PHP 8.1 on, so this level marks the lower end of
    // the range that is checked.
    return PhpLanguageLevel.PHP740;
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
        final var project = expression.getProject();
        final var phpLanguageLevel = PhpLanguageLevel.current(project);
        // PHP 8.1 accepts string keys when unpacking arrays, so nothing is reported at that level
        // or above; the level is read from the project for each literal.
        if (phpLanguageLevel.isAtLeast(PhpLanguageLevel.PHP810)) {
          return;
        }

        // For [...$a, ...$b, 3], only $a and $b are tested, and each is kept only if its key type
        // may include string.
        List<PsiElement> unpackedArraysWithStringKeys = ArrayCreationExpressionImpl.children(expression)
          .stream().filter(ArrayCreationExpressionImpl::isUnpackedArrayArgument)
          .filter(PhpUnpackingArraysWithStringKeysInspection::arrayContainsStringKey)
          .collect(Collectors.toList());

        // Returning here avoids building a fix when no spread qualifies.
        if (unpackedArraysWithStringKeys.isEmpty()) return;

        // A single fix instance is bound to the enclosing literal and attached to every problem,
        // because applying it rewrites all spreads at once.
        final var fix = LocalQuickFix.from(new PhpReplaceWithArrayMergeQuickFix(expression));
        unpackedArraysWithStringKeys.forEach(array -> holder.registerProblem(array, PhpBundle.message(
          "inspection.php.unpacking.arrays.with.string.keys.inspection"), fix));
      }
    };
  }

  /**
   * The spread's last child is the unpacked operand, with parentheses stripped. Operands that are
   * not typed elements, and variables judged unset, yield false; otherwise the result is whether
   * the derived key type overlaps string.
   */
  private static boolean arrayContainsStringKey(@NotNull PsiElement element) {
    PsiElement array = PhpPsiUtil.unparenthesize(element.getLastChild());
    PhpTypedElement phpArrayWithTypedElement = ObjectUtils.tryCast(array, PhpTypedElement.class);
    if (phpArrayWithTypedElement == null) return false;
    // isUnsetted also returns true when the variable has no access instruction, so such variables
    // are never reported.
    if (array instanceof Variable && isUnsetted((Variable) array)) return false;

    final var type = getKeyElementType(phpArrayWithTypedElement);
    return PhpType.intersects(type, PhpType.STRING);
  }

  /**
   * Builds a key type only from signatures that PhpKeyTypeProvider recognises as array-key
   * signatures, dropping their first two characters. Other signatures are ignored, so a type with
   * no key signatures yields an empty PhpType.
   */
  private static @NotNull PhpType getKeyElementType(@NotNull PhpTypedElement element) {
    Set<String> types = element.getType().getTypes();
    PhpType type = new PhpType();
    for (String s : types) {
      if (PhpKeyTypeProvider.isArrayKeySignature(s)) {
        type.add(s.substring(2));
      }
    }
    return type;
  }

  /**
   * Walks earlier accesses of the variable backwards through control flow. The result is true when
   * the walk meets a by-reference read or an access nested in an unset statement, and also when no
   * access instruction exists for the variable at all.
   */
  private static boolean isUnsetted(@NotNull Variable variable) {
    PhpAccessVariableInstruction instruction =
      PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    if (instruction == null) return true;

    Ref<Boolean> isUnsetted = new Ref<>(false);
    PhpControlFlowUtil.processPreviousVariableAccesses(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(@NotNull PhpAccessVariableInstruction instruction) {
        PhpAccessInstruction.Access access = instruction.getAccess();
        if (access.isReadRef() || PhpPsiUtil.getParentOfClass(instruction.getAnchor(), PhpUnset.class) != null) {
          isUnsetted.set(true);
          // Returning false ends the walk at the first such access; returning true keeps searching
          // further back.
          return false;
        }
        return true;
      }
    });

    return isUnsetted.get();
  }
}
