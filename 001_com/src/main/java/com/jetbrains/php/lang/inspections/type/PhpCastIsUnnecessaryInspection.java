/*
 * Flags casts, and calls to the global conversion functions strval, boolval, intval, floatval and
 * doubleval, whose operand already has the target type. The redundant part is shown like unused
 * code and offered a shared quick fix. Each visitor method reduces its case to a target type and
 * an operand and hands both to doCheck. doCheck skips parameters that lack a declared type, infers
 * the operand's global type and compares it with the target. Array and bool targets use looser
 * checks; an object cast also counts when every part of the type is a listed name or an indexed
 * class.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.codeSmell.PhpUnnecessaryCastInspectionBase;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Map;

import one.util.streamex.EntryStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>Inspection that finds unnecessary uses of cast operations and explicit type conversion functions.</p>
 * <p>Example functions:</p>
 * <ul>
 *   <li>{@code intval} with {@code int} parameter</li>
 *   <li>{@code strval} with {@code string} parameter</li>
 *   <li>{@code floatval} with {@code float} parameter</li>
 * </ul>
 * <p>Example cast operations:</p>
 * <ul>
 *   <li>{@code (int)} with {@code int} operand</li>
 *   <li>{@code (string)} with {@code string} operand</li>
 *   <li>{@code (float)} with {@code float} operand</li>
 * </ul>
 */
public final class PhpCastIsUnnecessaryInspection extends PhpInspection {
  /**
   * Maps each conversion function's name to the type it returns; doubleval gives float, like
   * floatval.
   */
  private static final @NotNull Map<String, PhpType> CAST_FUNCTIONS_TYPES = Map.of(
    "strval", PhpType.STRING,
    "boolval", PhpType.BOOLEAN,
    "intval", PhpType.INT,
    "floatval", PhpType.FLOAT,
    "doubleval", PhpType.FLOAT
  );


  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpUnaryExpression(UnaryExpression expr) {
        final PsiElement operation = expr.getOperation();
        if (operation == null) {
          return;
        }

        final IElementType opType = PsiUtilCore.getElementType(operation);
        final PhpType type = PhpTypeAnalyserVisitor.getCastOperationType(opType);
        // An empty type means the operator is not a cast, for example a minus sign.
        if (type.isEmpty()) {
          return;
        }

        final PhpPsiElement value = expr.getValue();
        // For casts the problem is placed on the operator token, not on the whole expression.
        doCheck(operation, type, value);
      }

      // Reports elementToRegisterError when value already has castType, so that converting it
      // changes nothing.
      private void doCheck(PsiElement elementToRegisterError, PhpType castType, PsiElement value) {
        if (value == null) {
          return;
        }

        if (PhpCastIsUnnecessaryInspection.parameterWithoutRealType(value)) {
          // Parameters without a declared type are skipped
          return;
        }

        final PhpType valueType = new PhpType().add(value).global(value.getProject());
        // A type with unknown parts never counts as the same type. The second branch covers
        // (object) applied to a value whose type parts are all object-like: a $e typed only as
        // \Exception, cast with (object), is reported.
        if (!valueType.hasUnknown() && sameTypes(castType, valueType) ||
            isObject(valueType, value.getProject()) && castType.equals(PhpType.OBJECT)) {
          holder.registerProblem(elementToRegisterError, PhpBundle.message("inspection.message.cast.redundant"),
                                 ProblemHighlightType.LIKE_UNUSED_SYMBOL, PhpUnnecessaryCastInspectionBase.QUICK_FIX);
        }
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        // Only the first argument is compared with the function's return type.
        final PsiElement argument = reference.getParameter(0);
        if (argument == null) {
          return;
        }

        // The name must match a global function call; a call to any other function gives null and
        // is ignored.
        final PhpType castType = EntryStream.of(CAST_FUNCTIONS_TYPES)
          .filterKeys(name -> PhpCodeInsightUtil.isGlobalFunctionCallWithName(reference, name))
          .values().findFirst().orElse(null);
        if (castType == null) {
          return;
        }

        final ASTNode nameNode = reference.getNameNode();
        if (nameNode == null) {
          return;
        }
        // For function calls the problem is placed on the function name.
        doCheck(nameNode.getPsi(), castType, argument);
      }
    };
  }

  /**
   * Counts a type string as an object when it is one of the listed names or a class the index
   * finds under that fully qualified name.
   */
  private static boolean isObject(String type, Project project) {
    return "\\Closure".equals(type) ||
           "\\callable".equals(type) ||
           "\\callback".equals(type) ||
           "\\resource".equals(type) ||
           "\\Exception".equals(type) ||
           "\\object".equals(type) ||
           !PhpIndex.getInstance(project).getClassesByFQN(type).isEmpty();
  }

  private static boolean isObject(PhpType valueType, Project project) {
    // Every part of the type must count as an object, so a \Closure|int value does not match.
    return ContainerUtil.and(valueType.getTypes(), type -> isObject(type, project));
  }

  /**
   * An array cast accepts any type PhpType.isArray accepts and a bool cast any boolean type. Other
   * casts need exact equality, so an int|null operand under (int) is not reported.
   */
  private static boolean sameTypes(PhpType castType, PhpType valueType) {
    if (castType.equals(PhpType.ARRAY)) {
      return PhpType.isArray(valueType);
    }
    if (castType.equals(PhpType.BOOLEAN)) {
      return valueType.isBoolean();
    }
    return valueType.equals(castType);
  }

  public static boolean parameterWithoutRealType(@Nullable PsiElement value) {
    // Resolves the variable within its scope and returns true if any resolved target is a
    // parameter that lacks a type declaration.
    return value instanceof Variable && ContainerUtil.exists(((Variable)value).resolveLocal(), element ->
      element instanceof Parameter && ((Parameter)element).getTypeDeclaration() == null);
  }
}
