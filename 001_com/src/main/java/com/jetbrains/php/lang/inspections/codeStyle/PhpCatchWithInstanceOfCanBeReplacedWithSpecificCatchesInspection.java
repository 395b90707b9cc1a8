/*
 * Detects a catch block whose whole body is one if/elseif/else chain, where each condition tests
 * the caught variable with instanceof, and offers to turn each branch into its own catch clause.
 * The visitor filters candidates with canBeConvertedToSpecificCatches. The quick fix then rebuilds
 * the chain as a list of Catch elements parsed from generated text and swaps them in for the
 * original. For example, catch (Exception $e) { if ($e instanceof A) {x} elseif ($e instanceof B
 * || $e instanceof C) {y} else {z} } becomes catch (A $e) {x} catch (B|C $e) {y} catch (Exception
 * $e) {z}.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCatchWithInstanceOfCanBeReplacedWithSpecificCatchesInspection extends PhpInspection {

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpCatch(Catch phpCatch) {
        // A catch without a variable cannot be rebuilt, because each generated clause reuses the
        // variable's text.
        Variable exception = phpCatch.getException();
        if (exception == null) return;
        GroupStatement groupStatement = PsiTreeUtil.findChildOfType(phpCatch, GroupStatement.class);
        // The body must hold exactly one child, so any statement next to the if blocks the report.
        if (groupStatement == null || groupStatement.getChildren().length != 1) return;
        // A comment directly in the body would be lost by the rewrite, so such catches are
        // skipped.
        if (PsiTreeUtil.getChildOfType(groupStatement, PsiComment.class) != null) return;
        If ifStatement = ObjectUtils.tryCast(groupStatement.getChildren()[0], If.class);
        if (ifStatement == null) return;
        if (!canBeConvertedToSpecificCatches(ifStatement, exception)) return;
        // The problem is anchored on the catch's first child, and applyFix relies on this by
        // taking that element's parent as the Catch.
        holder.registerProblem(phpCatch.getFirstChild(),
                               PhpBundle
                                 .message("inspection.message.instanceof.checks.in.catch.can.be.replaced.with.specific.catches"),
                               PhpReplaceInstanceOfInCatchWithSpecificCatchesFix.INSTANCE);
      }
    };
  }

  /**
   * The chain must end in an else, which becomes the fallback catch with the original types. When
   * the else holds just another if, that if is checked in the same way by recursion, so every
   * nested level must also end in an else.
   */
  private static boolean canBeConvertedToSpecificCatches(If ifStatement, Variable exceptionVariable) {
    if (ifStatement.getElseBranch() == null) return false;
    if (!isInstanceOfExceptionCheck(exceptionVariable, ifStatement.getCondition())) return false;
    if (!allAreInstanceOfExceptionChecks(exceptionVariable, ifStatement.getElseIfBranches())) return false;

    If embeddedIf = ObjectUtils.tryCast(ifStatement.getElseBranch().getStatement(), If.class);
    if (embeddedIf != null) {
      return canBeConvertedToSpecificCatches(embeddedIf, exceptionVariable);
    }

    return true;
  }

  private static boolean allAreInstanceOfExceptionChecks(Variable exceptionVariable, ElseIf[] elseIfBranches) {
    return ContainerUtil.all(Arrays.asList(elseIfBranches), elseIfBranch -> isInstanceOfExceptionCheck(exceptionVariable, elseIfBranch.getCondition()));
  }

  private static boolean isInstanceOfExceptionCheck(Variable exceptionVariable, PsiElement element) {
    BinaryExpression binaryExpression = ObjectUtils.tryCast(element, BinaryExpression.class);
    if (binaryExpression == null) return false;

    // $e instanceof A || $e instanceof B maps to a multi-type catch A|B, so it is accepted only
    // where multi-catch is supported, with both sides checked recursively. Any other operator,
    // such as &&, fails.
    if (binaryExpression.getOperationType() == PhpTokenTypes.opOR) {
      if (!PhpLanguageFeature.CATCH_MULTIPLE.isSupported(element.getProject())) return false;
      return isInstanceOfExceptionCheck(exceptionVariable, binaryExpression.getLeftOperand()) &&
             isInstanceOfExceptionCheck(exceptionVariable, binaryExpression.getRightOperand());
    }

    if (binaryExpression.getOperationType() != PhpTokenTypes.kwINSTANCEOF) return false;

    ClassReference classReference = ObjectUtils.tryCast(binaryExpression.getRightOperand(), ClassReference.class);
    if (classReference == null) return false;

    // The left side must be the caught variable itself, compared by name, and not some other
    // variable or expression.
    Variable checkedVariable = ObjectUtils.tryCast(binaryExpression.getLeftOperand(), Variable.class);
    if (checkedVariable == null ||
        !PhpLangUtil.equalsVariableNames(checkedVariable.getName(), exceptionVariable.getName())) {
      return false;
    }
    // The class must be one that could derive from an exception, since a non-exception type in a
    // catch clause would not be valid.
    return PhpAnnotatorVisitor.isCouldBeDerivedFromException(classReference.getProject(), classReference);
  }


  /**
   * Stateless quick fix shared through a single instance.
   */
  private static class PhpReplaceInstanceOfInCatchWithSpecificCatchesFix extends PsiUpdateModCommandQuickFix {
    private static final PhpReplaceInstanceOfInCatchWithSpecificCatchesFix INSTANCE = new PhpReplaceInstanceOfInCatchWithSpecificCatchesFix();

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.instanceof.checks.in.catch.with.specific.catches");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      Catch phpCatch = ObjectUtils.tryCast(element.getParent(), Catch.class);
      if (phpCatch == null) return;

      // The first If found in the catch is taken as the chain the inspection accepted.
      If ifStatement = PsiTreeUtil.findChildOfType(phpCatch, If.class);
      if (ifStatement == null) return;

      List<Catch> catches = createCatchesToReplace(phpCatch, ifStatement);
      // An empty list means some branch could not be rebuilt, and the catch is then left unchanged
      // rather than partly rewritten.
      if (catches.isEmpty()) return;

      // Each new catch is inserted after the one before it, so the order of the if chain is kept.
      // That order matters, because PHP uses the first catch that matches.
      PsiElement insertedCatch = phpCatch.replace(catches.get(0));
      for (int i = 1; i < catches.size(); i++) {
        insertedCatch = insertedCatch.getParent().addAfter(catches.get(i), insertedCatch);
      }
    }

    /**
     * Order of the result: the if condition's catch, then one per elseif, then whatever the else
     * branch yields. A nested if in the else adds its own catches, so only the innermost else
     * becomes the fallback with the original types.
     */
    private static @NotNull List<Catch> createCatchesToReplace(Catch phpCatch, If ifStatement) {
      Catch catchStatementFromIfCondition = createCatchFrom(phpCatch, ifStatement);
      if (catchStatementFromIfCondition == null) return Collections.emptyList();

      Else elseBranch = ifStatement.getElseBranch();
      if (elseBranch == null) {
        return Collections.emptyList();
      }
      List<Catch> defaultCatchFromElseBranch = createCatchFrom(phpCatch, elseBranch);
      if (defaultCatchFromElseBranch.isEmpty()) return Collections.emptyList();

      List<Catch> catchesFromElseIfBranches = ContainerUtil.map(ifStatement.getElseIfBranches(),
                                                                 e -> getCatchFrom(phpCatch, e));
      // A null means an elseif with no class reference or no statement, so the whole conversion is
      // dropped.
      if (catchesFromElseIfBranches.contains(null)) return Collections.emptyList();

      List<Catch> catches = new ArrayList<>();
      catches.add(catchStatementFromIfCondition);
      catches.addAll(catchesFromElseIfBranches);
      catches.addAll(defaultCatchFromElseBranch);

      return catches;
    }

    private static @Nullable Catch getCatchFrom(Catch phpCatch, ElseIf elseIf) {
      // Every class reference anywhere in the condition is collected in tree order, which is how
      // an || condition turns into A|B.
      return createCatchStatementFrom(phpCatch.getException(),
                                      PsiTreeUtil.findChildrenOfType(elseIf.getCondition(), ClassReference.class),
                                      elseIf.getStatement());
    }

    private static @NotNull List<Catch> createCatchFrom(Catch phpCatch, Else elseBranch) {
      If ifStatement = ObjectUtils.tryCast(elseBranch.getStatement(), If.class);
      if (ifStatement != null) {
        return createCatchesToReplace(phpCatch, ifStatement);
      }
      // The final else keeps the original catch's types, so exceptions not matched by an earlier
      // branch are still caught.
      return Collections.singletonList(createCatchStatementFrom(phpCatch.getException(),
                                                               phpCatch.getExceptionTypes(),
                                                               elseBranch.getStatement()));
    }

    private static @Nullable Catch createCatchFrom(Catch phpCatch, If statement) {
      return createCatchStatementFrom(phpCatch.getException(),
                                      PsiTreeUtil.findChildrenOfType(statement.getCondition(), ClassReference.class),
                                      statement.getStatement());
    }

    private static @Nullable Catch createCatchStatementFrom(@Nullable Variable exceptionVariable,
                                                            Collection<ClassReference> exceptionClasses,
                                                            @Nullable PhpPsiElement statement) {
      // Returns null when there is nothing to build a clause from, such as a condition with no
      // class reference.
      if (exceptionVariable == null || statement == null || exceptionClasses.isEmpty()) {
        return null;
      }
      return PhpPsiElementFactory.createFromText(exceptionVariable.getProject(), Catch.class,
                                                 createSpecificCatchFrom(exceptionClasses, exceptionVariable.getText(),
                                                                         statement));
    }

    // Builds "try{}catch(A|B $e){...}" so the factory can parse out the catch clause
    private static String createSpecificCatchFrom(Collection<ClassReference> exceptionClasses,
                                                  String exceptionVariableName,
                                                  PhpPsiElement statement) {
      // The branch statement's text, braces included, becomes the body of the new catch.
      return "try{}catch(" +
             exceptionClasses.stream()
               .map(PsiElement::getText)
               .collect(Collectors.joining("|")) +
             " " + exceptionVariableName + ")" + statement.getText();
    }
  }
}
