/*
 * Flags functions and methods whose return points disagree: bare returns mixed with returns that
 * carry a value, or a body end reachable without any return when a value is expected. For each
 * function it classifies the declared type as generator, probably generator or void. It then walks
 * the control flow backward from the exit point, collecting returns with and without a value and
 * noting whether a yield or a fall-through end is reachable. Bare returns are reported where
 * valued ones exist, and a missing return is reported on the closing brace. Severity rises to
 * error when the function declares a type.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpCustomExitPointRegistry;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCatchConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInterruptScriptInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpYieldInstruction;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Inspection checks for all functions and methods if they always return an expression, or never return an expression, or never return.
 */
public final class PhpInconsistentReturnPointsInspection extends PhpInspection {
  /**
   * Declared types intersecting this are treated as real generators; the next set, plus mixed,
   * marks a function as probably a generator.
   */
  public static final PhpType GENERATOR_TYPE = new PhpType().add("\\Generator");
  public static final PhpType PROBABLY_GENERATOR_TYPE = new PhpType().add("\\Iterator").add("\\Traversable").add("\\iterable");

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        analyzeScope(function, holder);
      }

      @Override
      public void visitPhpMethod(Method method) {
        analyzeScope(method, holder);
      }
    };
  }

  /**
   * The three flags exclude each other in order: \Generator|null sets only isGenerator, mixed sets
   * only isProbablyGenerator, and plain void sets only isVoid.
   */
  private void analyzeScope(@NotNull Function function, final @NotNull ProblemsHolder holder) {
    final PhpType declaredType = FunctionImpl.getDeclaredType(function);
    final boolean isGenerator = PhpType.intersects(GENERATOR_TYPE, declaredType);
    final boolean isProbablyGenerator = !isGenerator && isProbablyGenerator(declaredType);
    final boolean isVoid = !isGenerator && !isProbablyGenerator && PhpType.intersects(PhpType.VOID, declaredType);

    Ref<Boolean> yieldIsPresent = new Ref<>(false);
    Ref<Boolean> canExitWithoutReturnRef = new Ref<>(false);
    final List<PhpReturn> returnWithoutArgument = new SmartList<>();
    final List<PsiElement> returnWithArgument = new SmartList<>();
    final PhpControlFlow flow = PhpCustomExitPointRegistry.getControlFlow(function);
    // Each callback's boolean tells the walk whether to keep going back past that instruction.
    PhpControlFlowUtil.processPredecessors(flow.getExitPoint(), false, new PhpInstructionProcessor() {
      @Override
      public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
        // Reaching the entry point means some path runs from the start to the exit without a
        // return, which matters only for non-void functions.
        if (!isVoid) {
          canExitWithoutReturnRef.set(true);
        }
        return false;
      }

      @Override
      public boolean processStatementInstruction(PhpStatementInstruction instruction) {
        // A statement directly before the exit means the body can fall off its end, except after a
        // break; for generator-like functions the walk continues until a yield is seen.
        if (!isVoid && !instruction.getPredecessors().isEmpty()) {
          if (isSkippedStatement(instruction.getStatement())) return true;
          canExitWithoutReturnRef.set(true);
        }
        return (isGenerator || isProbablyGenerator) && !yieldIsPresent.get();
      }

      @Override
      public boolean processYieldInstruction(PhpYieldInstruction instruction) {
        // A yield found in a generator-like function settles the question and stops this path;
        // elsewhere the default handling applies.
        if (isGenerator || isProbablyGenerator) {
          yieldIsPresent.set(true);
          return false;
        }
        return super.processYieldInstruction(instruction);
      }

      private static boolean isSkippedStatement(@NotNull Statement statement) {
        return statement instanceof PhpBreak;
      }

      // Paths that end by throwing, by a catch condition that returns false, or by exit or die
      // count neither as a fall-through nor as a return.
      @Override
      public boolean stopTraverseOnThrowInterruptingInstruction() {
        return true;
      }

      @Override
      public boolean processCatchConditionInstruction(PhpCatchConditionInstruction instruction) {
        return instruction.getResult();
      }

      @Override
      public boolean processInterruptScriptInstruction(PhpInterruptScriptInstruction instruction) {
        return false;
      }

      @Override
      public boolean processReturnInstruction(PhpReturnInstruction instruction) {
        final PsiElement argument = instruction.getArgument();
        if (argument != null) {
          // With the option on (the default), return null counts as a bare return and is not
          // collected as a return with a value.
          if (!ALLOW_RETURN_NULL_IN_VOID || !PhpCodeInsightUtil.isNull(argument)) {
            returnWithArgument.add(argument);
          }
        }
        else if (!isVoid) {
          // In a void function bare returns are expected, so they are not collected.
          final PhpReturn phpReturn = getPredecessorReturnStatement(instruction);
          if (phpReturn != null) {
            returnWithoutArgument.add(phpReturn);
          }
        }
        // For real generators the walk continues past a return so that an earlier yield can still
        // be found.
        return isGenerator;
      }

      // Walks back from the return instruction to the nearest PhpReturn statement, giving the
      // element to highlight.
      public @Nullable PhpReturn getPredecessorReturnStatement(PhpReturnInstruction instruction) {
        final Ref<PhpReturn> phpReturn = new Ref<>(null);
        PhpControlFlowUtil.processPredecessors(instruction, false, new PhpInstructionProcessor() {
          @Override
          public boolean processStatementInstruction(PhpStatementInstruction instruction) {
            Statement statement = instruction.getStatement();
            if (statement instanceof PhpReturn) {
              phpReturn.set((PhpReturn)statement);
              return false;
            }
            return true;
          }
        });
        return phpReturn.get();
      }
    });

    // Bare returns are only inconsistent when at least one return carries a value.
    if (!returnWithArgument.isEmpty()) {
      for (final PhpReturn phpReturn : returnWithoutArgument) {
        holder.registerProblem(phpReturn, getPROBLEM_2(), getSeverity(function));
      }
    }

    // A missing return is reported only if a value is expected, shown by a valued return, a type
    // declaration or a @return tag. It also needs that a plain function can fall through, or a
    // generator-like one has no yield; a real generator must also never return a generator-typed
    // value.
    if (canExitWithoutReturnRef.get() &&
        (!returnWithArgument.isEmpty() || function.getTypeDeclaration() != null || getReturnTag(function) != null) &&
        (!isGenerator && !isProbablyGenerator
         ||
         isProbablyGenerator && !yieldIsPresent.get()
         ||
         isGenerator && !yieldIsPresent.get() && !returnsGeneratorOrProbablyReturnsGenerator(returnWithArgument)
        )) {
      final PsiElement rBrace = getClosingBrace(function);
      if (rBrace != null) {
        holder.registerProblem(rBrace, !isGenerator ? getPROBLEM_1() : getPROBLEM_1_YIELD(), getSeverity(function));
      }
    }
  }

  /**
   * Finds the last right-brace token of the function body, or null for a function with no body
   * group.
   */
  public static @Nullable PsiElement getClosingBrace(@NotNull Function function) {
    final GroupStatement groupStatement = PsiTreeUtil.getChildOfType(function, GroupStatement.class);
    ASTNode node = groupStatement != null ? PhpPsiUtil.getLastChildByType(groupStatement.getNode(), PhpTokenTypes.chRBRACE) : null;
    return node != null ? node.getPsi() : null;
  }

  private static @NotNull ProblemHighlightType getSeverity(@NotNull Function function) {
    // An empty declared type keeps the default highlight; any declared type makes the problem an
    // error.
    return function.getDeclaredType().isEmpty() ? ProblemHighlightType.GENERIC_ERROR_OR_WARNING : ProblemHighlightType.ERROR;
  }

  public static boolean isProbablyGenerator(PhpType declaredType) {
    return PhpType.intersects(PROBABLY_GENERATOR_TYPE, declaredType) || PhpType.MIXED.equals(declaredType);
  }

  private static @Nullable PhpDocReturnTag getReturnTag(@NotNull Function function) {
    PhpDocComment docComment = function.getDocComment();
    return docComment != null ? docComment.getReturnTag() : null;
  }

  /**
   * Global type resolution is done with the project of the first argument; arguments that are not
   * typed elements are ignored, and an empty list gives false.
   */
  private static boolean returnsGeneratorOrProbablyReturnsGenerator(@NotNull List<PsiElement> returnWithArgument) {
    if (returnWithArgument.isEmpty()) {
      return false;
    }
    Project project = returnWithArgument.get(0).getProject();
    return returnWithArgument.stream()
      .filter(PhpTypedElement.class::isInstance)
      .map(PhpTypedElement.class::cast)
      .map(PhpTypedElement::getType)
      .anyMatch(type -> PhpType.intersectsGlobal(project, GENERATOR_TYPE, type) ||
                        isProbablyGenerator(type.global(project)));
  }

  /**
   * The checkbox in the options pane is bound to this field through its name string, so the two
   * must stay identical.
   */
  public boolean ALLOW_RETURN_NULL_IN_VOID = true;

  @Override
  public @NotNull OptPane getOptionsPane() {
    return OptPane.pane(OptPane.checkbox("ALLOW_RETURN_NULL_IN_VOID", PhpBundle.message("inspection.inconsistent.return.points.option.treat.return")));
  }

  private static @InspectionMessage String getPROBLEM_1() {
    return PhpBundle.message("inspection.inconsistent.return.points.problem1");
  }

  private static @InspectionMessage String getPROBLEM_1_YIELD() {
    return PhpBundle.message("inspection.inconsistent.return.points.problem1.yield");
  }

  private static @InspectionMessage String getPROBLEM_2() {
    return PhpBundle.message("inspection.inconsistent.return.points.problem2");
  }
}
