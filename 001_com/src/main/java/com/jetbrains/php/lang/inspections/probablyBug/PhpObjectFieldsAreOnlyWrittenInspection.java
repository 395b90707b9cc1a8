/*
 * Reports a `new` object that is assigned to a local variable and afterwards only has its
 * properties or offsets written, never read. The visitor starts at each plain assignment of a
 * `new` expression and walks the control flow that follows it. Separate instruction processors
 * sort every later use of the variable into a read or a field write, and they share two flags. A
 * report is made only when a field write was seen and no read was seen. Magic `__set` and
 * `offsetSet` on the variable's type turn some writes into reads, because such writes can run
 * code.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpArrayIndexImmediatelyRewrittenInspection;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpObjectFieldsAreOnlyWrittenInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpNewExpression(NewExpression expression) {
        PsiElement parent = expression.getParent();
        // Only a plain `=` with the new expression on the right counts, so compound forms such as
        // `$a .= new Foo()` are skipped.
        boolean createdObjectIsAssignedToField =
          parent instanceof AssignmentExpression && !(parent instanceof SelfAssignmentExpression) &&
          ((AssignmentExpression)parent).getValue() == expression;
        if (!createdObjectIsAssignedToField) return;

        // A target that is not a bare variable, such as `$this->x = new Foo()`, is skipped.
        Variable variable = ObjectUtils.tryCast(((AssignmentExpression)parent).getVariable(), Variable.class);
        if (variable == null) return;
        PhpType variableType = variable.getGlobalType();
        PhpIndex index = PhpIndex.getInstance(holder.getProject());
        // These two flags are read only by mayContainSideEffect.
        boolean hasFieldSetMethod = PhpCodeInsightUtil.hasMagicMethod(variableType, index, "__set");
        boolean hasArraySetMethod = PhpCodeInsightUtil.hasMagicMethod(variableType, index, "offsetSet");
        PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
        if (instruction == null) return;
        PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(variable);
        // A variable bound by reference can be read under another name, so the analysis gives up.
        if (scopeHolder != null && PhpControlFlowUtil.isReferenced(scopeHolder, instruction)) return;

        // Both flags are held in Ref so that the anonymous processor below can set them.
        final Ref<Boolean> readExists = new Ref<>(false);
        final Ref<Boolean> fieldWriteExists = new Ref<>(false);

        // The walk starts at the assignment's own access instruction and follows the instructions
        // that come after it.
        PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
          @Override
          public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
            if (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), variable.getName())) {
              PhpPsiElement anchor = instruction.getAnchor();
              // If the variable is only the qualifier of a member or array access, the walk goes
              // on, and the field, array and call processors judge the whole expression instead.
              if (anchor.getParent() instanceof MemberReference || anchor.getParent() instanceof ArrayAccessExpression) {
                return true;
              }
              // Any other use ends this path. A plain write such as `$o = null` replaces the
              // object without reading it, while anything else, such as `return $o` or `f($o)`,
              // counts as a read.
              if (!PhpArrayIndexImmediatelyRewrittenInspection.isPlainWriteAccess(anchor)) {
                readExists.set(true);
              }
              return false;
            }
            return super.processAccessVariableInstruction(instruction);
          }

          @Override
          public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
            // A true result means a read was found, and returning false then stops this path.
            if (doCheckTopmostClassReference(instruction.getFieldReference())) return false;
            return super.processAccessFieldByVariableInstruction(instruction);
          }

          @Override
          public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
            if (doCheckTopmostClassReference(instruction.getAnchor())) return false;
            return super.processArrayAccessInstruction(instruction);
          }

          private boolean doCheckTopmostClassReference(PsiElement reference) {
            if (reference == null) return false;
            PsiElement parent = reference.getParent();
            // Only the outermost expression of a chain is judged, so `$o->a->b = 1` is counted
            // once, at `$o->a->b`, and not again at `$o->a`.
            if (parent instanceof MemberReference || parent instanceof ArrayAccessExpression) {
              return false;
            }
            PhpExpression classReference = getTopmostClassReference(reference);
            if (classReference instanceof Variable && PhpLangUtil.equalsVariableNames(classReference.getName(), variable.getName())) {
              // For `$o->a = 1` only a field write is recorded. For `echo $o->a`, or for a write
              // that may call a magic setter, a read is recorded and the path stops.
              if (!PhpArrayIndexImmediatelyRewrittenInspection.isPlainWriteAccess(reference) || mayContainSideEffect(reference)) {
                readExists.set(true);
                return true;
              }
              else {
                fieldWriteExists.set(true);
              }
            }
            return false;
          }

          private boolean mayContainSideEffect(PsiElement reference) {
            // Only an access made directly on the variable counts here. With offsetSet, `$o[0] =
            // 1` is a read, but `$o->a[0] = 1` is not caught by this check.
            if (hasArraySetMethod && reference instanceof ArrayAccessExpression && ((ArrayAccessExpression)reference).getValue() instanceof Variable) {
              return true;
            }
            if (hasFieldSetMethod && reference instanceof FieldReference && ((FieldReference)reference).getClassReference() instanceof Variable) {
              return true;
            }
            return false;
          }

          @Override
          public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
            FunctionReference functionReference = instruction.getFunctionReference();
            if (functionReference instanceof MethodReference) {
              // A method call on the object, or on anything reached through it such as
              // `$o->a->run()`, may see its fields, so it counts as a read.
              PhpExpression classReference = getTopmostClassReference(functionReference);
              if (classReference instanceof Variable && PhpLangUtil.equalsVariableNames(classReference.getName(), variable.getName())) {
                readExists.set(true);
                return false;
              }
            }
            return super.processPhpCallInstruction(instruction);
          }
        });

        // For example, `$o = new Foo(); $o->a = 1;` sets only fieldWriteExists and is reported,
        // while adding `echo $o->a;` sets readExists and stops the report.
        if (fieldWriteExists.get() && !readExists.get()) {
          holder.registerProblem(
            expression,
            PhpBundle.message("inspection.message.local.object.used.only.for.writing.properties")
          );
        }
      }
    };
  }

  // Walks down member and array accesses to the innermost qualifier, e.g. $a for $a->b[0]->c
  private static @Nullable PhpExpression getTopmostClassReference(@Nullable PsiElement memberReference) {
    // The loop stops at the first element that is neither a member access nor an array access. A
    // null input reaches tryCast, which returns null.
    for (PsiElement classReference = memberReference; ; ) {
      if (classReference instanceof MemberReference) {
        classReference = ((MemberReference)classReference).getClassReference();
      }
      else if (classReference instanceof ArrayAccessExpression) {
        classReference = ((ArrayAccessExpression)classReference).getValue();
      }
      else {
        return ObjectUtils.tryCast(classReference, PhpExpression.class);
      }
    }
  }
}
