/*
 * Finds methods whose return value no call ever uses, and offers a fix that makes them void. The
 * base class collects calls to candidate methods. Each call maps its method either to the call
 * reference or, when the result is used, to null, and a method is reported only if it has no null
 * entry. Constructors are never candidates, nor are methods typed only void or never, or
 * overlapping generator types. The fix declares void, then strips the argument from each return
 * found in the control flow and deletes returns that are left redundant.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpYieldInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpReturnInstructionImpl;
import com.jetbrains.php.lang.inspections.PhpInconsistentReturnPointsInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.inspections.controlFlow.PhpUnnecessaryStopStatementInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public final class PhpReturnValueOfMethodIsNeverUsedInspection extends PhpPrivateMethodsUsagesProcessInspectionBase<Method, PsiElement> {
  /**
   * Union of both generator types from PhpInconsistentReturnPointsInspection; any method whose
   * combined type overlaps it is not a candidate.
   */
  private static final PhpType GENERATOR_TYPE = new PhpType()
    .add(PhpInconsistentReturnPointsInspection.PROBABLY_GENERATOR_TYPE)
    .add(PhpInconsistentReturnPointsInspection.GENERATOR_TYPE);

  @Override
  protected void putValuesFromPrivateMethodCalls(MultiMap<Method, PsiElement> values,
                                                 @NotNull PhpReference reference, Method resolvedMethod,
                                                 List<PsiElement> arguments) {
    // a null value marks a call whose result is used
    values.putValue(resolvedMethod, PhpCodeInsightUtil.isResultUsed(reference) ? null : reference);
  }

  @Override
  protected MultiMap<Method, PsiElement> createInitialMap(PhpClass clazz, Collection<Method> candidatePrivateMethods) {
    // Starts empty, so a method becomes a key only when at least one call to it is collected;
    // methods with no collected calls are never reported.
    return MultiMap.create();
  }

  @Override
  protected void processAllValuesFromMethodCalls(MultiMap<Method, PsiElement> values,
                                                 Collection<Method> candidateMethods, @NotNull ProblemsHolder holder) {
    for (Method method : values.keySet()) {
      // One null entry exempts the method: calls mapped to [ref1, null] are skipped, while [ref1,
      // ref2] is reported.
      if (ContainerUtil.exists(values.get(method), Objects::isNull)) {
        continue;
      }
      PsiElement identifier = method.getNameIdentifier();
      // Without a name identifier there is no element to anchor the problem on.
      if (identifier == null) {
        continue;
      }
      holder.registerProblem(identifier, PhpBundle.message("inspection.message.return.value.method.never.used"),
                             PhpMakeMethodVoidQuickFix.INSTANCE);
    }
  }

  @Override
  protected boolean isMethodSuitable(Method method) {
    return method.getMethodType(false) != Method.MethodType.CONSTRUCTOR && hasReturnType(method);
  }

  private static boolean hasReturnType(Method method) {
    // Combines the declared and inferred types and resolves them globally before the checks below.
    PhpType type = new PhpType().add(method.getTypeDeclaration()).add(method.getInferredType()).global(method.getProject());
    // A declared void gives a type covered by void|never, so the method is rejected. The isEmpty
    // guard keeps an untyped method from being rejected here, leaving it to the return scan.
    if (!type.isEmpty() && PhpType.or(PhpType.VOID, PhpType.NEVER).containsAll(type) ||
        PhpType.intersects(GENERATOR_TYPE, type)) {
      return false;
    }
    // A method with no known type still qualifies when some return carries an argument and no
    // yield occurs.
    return !type.isEmpty() || haveReturnsWithArgumentWithoutYield(method);
  }

  private static boolean haveReturnsWithArgumentWithoutYield(Method method) {
    // Ref holders let the anonymous processor record results, since it cannot assign to the
    // enclosing locals.
    final Ref<Boolean> haveReturn = new Ref<>(false);
    final Ref<Boolean> haveYield = new Ref<>(false);
    PhpControlFlowUtil.processFlow(method.getControlFlow(), new PhpInstructionProcessor() {
      @Override
      public boolean processReturnInstruction(PhpReturnInstruction instruction) {
        if (instruction.getArgument() != null) {
          haveReturn.set(true);
        }
        return super.processReturnInstruction(instruction);
      }

      @Override
      public boolean processYieldInstruction(PhpYieldInstruction instruction) {
        haveYield.set(true);
        // Returning false ends processing once a yield is seen; haveYield alone then makes the
        // result false.
        return false;
      }
    });
    return haveReturn.get() && !haveYield.get();
  }

  private static class PhpMakeMethodVoidQuickFix extends PsiUpdateModCommandQuickFix {
    static final LocalQuickFix INSTANCE = new PhpMakeMethodVoidQuickFix();

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.make.method.void");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      Method method = PhpPsiUtil.getParentOfClass(element, false, Method.class);
      if (method == null) {
        return;
      }
      // The declaration is changed before the returns are rewritten.
      updateMethodDeclaration(method);
      updateReturnStatements(project, method);
    }

    private static void updateReturnStatements(@NotNull Project project, Method method) {
      final Collection<PhpReturn> returns = new ArrayList<>();
      PhpControlFlowUtil.processFlow(method.getControlFlow(), new PhpInstructionProcessor() {
        @Override
        public boolean processReturnInstruction(PhpReturnInstruction instruction) {
          // Cast relies on the instruction being the implementation class, which exposes the
          // return statement.
          returns.add(((PhpReturnInstructionImpl) instruction).getReturnStatement());
          return super.processReturnInstruction(instruction);
        }
      });
      // Keeps the replacement returns, because replace produces new elements and the collected
      // originals no longer sit in the tree.
      final Collection<PhpReturn> updatedReturns = new ArrayList<>();
      for (PhpReturn aReturn : returns) {
        PsiElement argument = aReturn.getArgument();
        if (argument != null) {
          // For `if ($x) return foo();` the parent is a control statement, so the return is first
          // wrapped as `{ return foo(); }` to leave room for inserting `foo();` before it.
          updatedReturns.add(updateReturn(project, method, needBraces(aReturn) ? wrapInBraces(aReturn) : aReturn, argument));
        }
      }
      for (PhpReturn updatedReturn : updatedReturns) {
        // A bare `return;` that ends the method is now unnecessary and is removed.
        if (PhpUnnecessaryStopStatementInspection.isUnnecessaryStopStatement(updatedReturn, method)) {
          updatedReturn.delete();
        }
      }
    }

    private static void updateMethodDeclaration(Method method) {
      // Cast assumes any existing return declaration is a PhpReturnType.
      PhpReturnType declaration = (PhpReturnType)method.getTypeDeclaration();
      if (declaration == null) {
        PhpChangeSignatureProcessor.addReturnType(method, "void");
        // Re-read because addReturnType created a new declaration on the method.
        declaration = (PhpReturnType)method.getTypeDeclaration();
      }
      assert declaration != null;
      // Also overwrites an existing declaration, such as `: int`, with void.
      declaration.update(PhpType.VOID);
    }

    // keeps a side-effecting argument as a separate statement before the bare return
    private static PhpReturn updateReturn(@NotNull Project project, Method method, PhpReturn aReturn, PsiElement argument) {
      // `return $this->save();` becomes `$this->save(); return;`, while `return $x;` just becomes
      // `return;`.
      if (PhpSideEffectDetector.canContainSideEffect(argument)) {
        aReturn.getParent().addBefore(PhpPsiElementFactory.createStatement(project, argument.getText() + ";"), aReturn);
      }
      return (PhpReturn)aReturn.replace(PhpPsiElementFactory.createReturnStatement(project, ""));
    }

    // replaces a brace-less return body with a block containing the return, so statements can be added before it
    private static PhpReturn wrapInBraces(PhpReturn aReturn) {
      // Parses a throwaway if, whose `$a` condition is discarded, only to obtain a braced block
      // holding a copy of the return.
      If anIf = PhpPsiElementFactory.createPhpPsiFromText(aReturn.getProject(), If.class, "if($a){" + aReturn.getText() + "}");
      Statement statement = anIf.getStatement();
      Statement replacedStatement = (Statement)aReturn.replace(statement);
      // Hands back the copy inside the new block, since the original return has been replaced.
      return (PhpReturn)replacedStatement.getFirstPsiChild();
    }

    private static boolean needBraces(PhpReturn aReturn) {
      PsiElement parent = aReturn.getParent();
      // Bodies of else and control statements can be a single unbraced statement, where nothing
      // can be added before the return.
      return parent instanceof Else || parent instanceof ControlStatement;
    }
  }
}
