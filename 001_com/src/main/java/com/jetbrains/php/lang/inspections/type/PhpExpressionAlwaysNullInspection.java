/*
 * Flags PHP expressions whose inferred global type is exactly null in two places: the argument of
 * a return statement, and the object part of a method or field access. The visitor sends each
 * candidate through `check`, which drops expression kinds it never reports and variables whose
 * null type may not hold on every path. `findAnchor` picks what gets replaced by a "Replace with
 * null" fix. `getFix`, `isReferenced` and `insideReturnByReferenceFunction` are public static so
 * other code can reuse the same rules.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.MemberReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpExpressionAlwaysNullInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpReturn(PhpReturn returnStatement) {
        // Returns inside a function declared to return by reference are skipped entirely, so a
        // null returned there is never reported.
        if (insideReturnByReferenceFunction(returnStatement)) {
          return;
        }
        // `tryCast` yields null for a bare `return;` or a non-typed argument, and `check` ignores
        // null.
        check(ObjectUtils.tryCast(returnStatement.getArgument(), PhpTypedElement.class));
      }

      private void check(final PhpTypedElement argument) {
        // Calls, member accesses, assignments, array literals, `new` expressions and constant
        // references (including a literal `null`) are never reported, whatever their inferred
        // type.
        if (argument == null || argument instanceof FunctionReference || argument instanceof MemberReference ||
            argument instanceof AssignmentExpression || argument instanceof ArrayCreationExpression ||
            argument instanceof NewExpression || argument instanceof ConstantReference) {
          return;
        }

        // Both conditions must hold: the global type must equal null, and a variable must not be
        // passed by reference or come from a declaration that the variable checks treat as
        // ambiguous.
        if (alwaysNull(argument) && !isAmbiguousVariable(argument)) {
          PsiElement fixElement = findAnchor(argument);
          // With no anchor (a plain `->` access), the problem is still registered on the
          // expression itself but without a quick fix.
          if (fixElement != null) {
            holder.problem(fixElement, PhpBundle.message("inspection.php.expression.always.null.description"))
              .fix(new PhpReplaceWithNullQuickFix(fixElement, PhpBundle.message("php.replace.with.null.quick.fix.family.name")))
              .register();
          }
          else {
            holder.registerProblem(argument, PhpBundle.message("inspection.php.expression.always.null.description"));
          }
        }
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        // For `$a->m()` this checks `$a`; a static call's class reference also lands here and is
        // filtered by `check`.
        check(reference.getClassReference());
      }

      @Override
      public void visitPhpFieldReference(FieldReference fieldReference) {
        check(fieldReference.getClassReference());
      }
    };
  }

  /**
   * For `$a?->b` the whole `$a?->b` is the anchor, since it always evaluates to null. For `return
   * $a` the anchor is `$a` itself. For `$a->b` the result is null and no replacement is offered.
   */
  private static PsiElement findAnchor(PsiElement argument) {
    PsiElement parent = argument.getParent();
    boolean isClassReference = parent instanceof MemberReferenceImpl && ((MemberReferenceImpl)parent).getClassReference() == argument;
    if (isClassReference && ((MemberReferenceImpl)parent).isNullSafeDereference()) {
      return parent;
    }
    if (!isClassReference) {
      return argument;
    }
    return null;
  }

  /**
   * Returns null when `findAnchor` finds nothing to replace, so callers must handle a missing fix.
   */
  @Nullable
  public static LocalQuickFix getFix(PsiElement argument, @NotNull @Nls String message) {
    PsiElement anchor = findAnchor(argument);
    return anchor == null ? null : LocalQuickFix.from(new PhpReplaceWithNullQuickFix(anchor, message));
  }

  /**
   * Only `Variable` arguments can be ambiguous; every other expression kind returns false here.
   */
  private static boolean isAmbiguousVariable(final PhpTypedElement argument) {
    return argument instanceof Variable && (isReferenced((Variable)argument) || resolvedToAmbiguousDeclaration((Variable)argument, new HashSet<>()));
  }

  public static boolean insideReturnByReferenceFunction(PhpReturn returnStatement) {
    Function function = PhpPsiUtil.getParentOfClass(returnStatement, Function.class);
    return function != null && function.isReturningByReference();
  }

  private static boolean alwaysNull(PhpTypedElement argument) {
    return PhpType.globalTypeEquals(argument, PhpType.NULL);
  }

  /**
   * `visited` stops cycles through closure `use` lists: reaching a variable a second time counts
   * as ambiguous and returns true instead of recursing forever.
   */
  private static boolean resolvedToAmbiguousDeclaration(@NotNull Variable argument, Collection<Variable> visited) {
    if (!visited.add(argument)) return true;
    for (PhpNamedElement namedElement : argument.resolveLocal()) {
      // A variable imported through a closure `use` list is traced back to its outer declarations
      // recursively.
      if (namedElement instanceof Variable && namedElement.getParent() instanceof PhpUseList && resolvedToAmbiguousDeclaration((Variable)namedElement, visited)) {
        return true;
      }

      // A parameter whose default value is `null` makes the variable count as ambiguous.
      if (namedElement instanceof Parameter && PhpLangUtil.isNull(((Parameter)namedElement).getDefaultValue())) {
        return true;
      }

      // Declarations that are not inside an assignment give no evidence either way and are
      // skipped.
      AssignmentExpression assignment = PhpPsiUtil.getParentOfClass(namedElement, AssignmentExpression.class);
      if (assignment == null) continue;

      // Assignments inside a `static` statement make the variable count as ambiguous.
      if (PhpPsiUtil.getParentOfClass(assignment, PhpStaticStatement.class) != null) {
        return true;
      }

      // A value taken from a field access makes the variable count as ambiguous.
      if (assignment.getValue() instanceof FieldReference) {
        return true;
      }
    }
    return false;
  }

  public static boolean isReferenced(@NotNull Variable argument) {
    PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(argument, PhpAccessVariableInstruction.class);
    // With no control-flow access instruction for the variable, it is conservatively treated as
    // referenced.
    if (instruction == null) {
      return true;
    }

    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(argument);
    // Also true when there is no scope holder, when the access itself reads by reference, or when
    // control flow shows a reference to the variable in that scope.
    return scopeHolder == null || instruction.getAccess().isReadRef() || PhpControlFlowUtil.isReferenced(scopeHolder, instruction);
  }

  /**
   * The message passed in becomes the fix's family name, so one class can serve several
   * inspections with different wording.
   */
  public static class PhpReplaceWithNullQuickFix extends PsiUpdateModCommandAction<PsiElement> {

    @Nls
    private final @NotNull String myMessage;

    protected PhpReplaceWithNullQuickFix(@NotNull PsiElement element, @NotNull @Nls String message) {
      super(element);
      myMessage = message;
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return myMessage;
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The anchor is replaced by a freshly created `null` constant reference in the project given
      // by the action context.
      element.replace(PhpPsiElementFactory.createConstantReference(context.project(), "null"));
    }
  }
}
