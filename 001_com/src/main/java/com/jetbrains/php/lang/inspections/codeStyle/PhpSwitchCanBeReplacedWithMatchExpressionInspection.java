/*
 * Reports a PHP `switch` statement whose branches each hold a single statement of one shared kind
 * (return, echo, print, throw, an always-throwing call, or an assignment to one target), and
 * offers a quick fix that rewrites it as a `match` expression. The visitor collects the branches,
 * accepts a default case only when it is the last case, and passes the rest to
 * `canBeReplacedWithMatchExpression`. That check and the fix both rely on `destructureStatement`,
 * which splits a body into the element that decides the generated prefix and the expression that
 * becomes an arm's result. An empty pair from it means "not convertible". The fix rebuilds the
 * `match` text and replaces the switch. It may then fold a following return, or an earlier
 * side-effect-free assignment to the same variable, into a `default` arm.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.inspections.probablyBug.PhpUncoveredEnumCasesInspection;
import com.jetbrains.php.lang.intentions.PhpReplaceIfWithSwitchIntention.ControlStatementBranch;
import com.jetbrains.php.lang.intentions.PhpReplaceSwitchWithIfIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpPrintExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpCustomFunctionPredicateIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionAlwaysThrowsIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpSwitchCanBeReplacedWithMatchExpressionInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpSwitch(PhpSwitch switchStatement) {
        // Without an argument there is nothing to place inside `match(...)`, and
        // `getMatchExpressionText` asserts that the argument is non-null.
        if (switchStatement.getArgument() == null) return;

        List<? extends ControlStatementBranch> branches = PhpReplaceSwitchWithIfIntention.collectBranches(holder.getProject(), switchStatement);
        if (branches.isEmpty()) return;

        PhpCase defaultCase = switchStatement.getDefaultCase();
        // A switch whose default case sits before other cases is not reported, so only a trailing
        // default reaches the check.
        if (defaultCase != null && ArrayUtil.getLastElement(switchStatement.getAllCases()) != defaultCase) return;

        if (!canBeReplacedWithMatchExpression(switchStatement, branches, defaultCase)) {
          return;
        }

        // The problem is anchored on the switch's first child, and `applyFix` climbs from that
        // element back to the enclosing `PhpSwitch`.
        holder.registerProblem(
          switchStatement.getFirstChild(),
          PhpBundle.message("inspection.message.switch.can.be.replaced.with.match"),
          PhpReplaceSwitchWithMatchExpressionFix.INSTANCE
        );
      }
    };
  }

  /**
   * The first branch sets the pattern: the PSI class of its destructured left-hand element is the
   * template that every branch must share. The method returns false at the first branch that
   * breaks the pattern.
   */
  static boolean canBeReplacedWithMatchExpression(PsiElement controlStatement, List<? extends ControlStatementBranch> branches, PsiElement defaultBranch) {
    var firstBranch = branches.get(0);
    if (firstBranch.getOnlyBodyStatement() == null) {
      return false;
    }

    // A null first element means the body is none of the forms `destructureStatement` understands.
    PsiElement firstCaseLeftHandSide = destructureStatement(firstBranch.getOnlyBodyStatement()).first;
    if (firstCaseLeftHandSide == null) {
      return false;
    }

    // For these kinds, a `match` without a default arm throws `UnhandledMatchError` when nothing
    // matches, whereas the switch simply did nothing. A missing default is tolerated only for
    // returns followed by a return that can become the default arm.
    if (isDefaultCaseNeededForProperExtraction(firstCaseLeftHandSide)
        && defaultBranch == null
        && !(firstCaseLeftHandSide instanceof PhpReturn && hasSuitableReturnForDefaultArmAfter(controlStatement))) {
      return false;
    }

    for (ControlStatementBranch branch : branches) {
      if (branch.getOnlyBodyStatement() == null) {
        return false;
      }

      PsiElement leftHandSide = destructureStatement(branch.getOnlyBodyStatement()).first;
      if (leftHandSide == null) {
        return false;
      }

      // A default branch may differ in kind when it throws. For example, cases doing `return 'a';`
      // with `default: throw new E();` still pass.
      if (leftHandSide.getClass() != firstCaseLeftHandSide.getClass() && !(branch.isDefault() && isAlwaysThrowExpression(leftHandSide))) {
        return false;
      }

      // Assignments must also agree on operator and target, so `$a = 1` and `$b = 2` in two cases
      // are rejected.
      if (leftHandSide instanceof AssignmentExpression && !isHomogeneousAssignments(firstCaseLeftHandSide, leftHandSide)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Calls count as throwing when the always-throws index matches them, with the check aware of the
   * class hierarchy. Otherwise only a literal `throw` expression counts.
   */
  private static boolean isAlwaysThrowExpression(PsiElement element) {
    if (element instanceof FunctionReference) {
      return PhpCustomFunctionPredicateIndex.matchesHierarchyAware((FunctionReference)element, PhpFunctionAlwaysThrowsIndex.class);
    }

    return element instanceof PhpThrowExpression;
  }

  /**
   * Inspects the statement right after `element`, ignoring whitespace. It qualifies when it is a
   * return with a value, or a bare return in a function with no declared return type, which can
   * stand for `null`.
   */
  private static boolean hasSuitableReturnForDefaultArmAfter(PsiElement element) {
    PhpReturn phpReturn = ObjectUtils.tryCast(PhpPsiUtil.getNextSiblingIgnoreWhitespace(element, true), PhpReturn.class);
    Function function = PhpPsiUtil.getParentOfClass(phpReturn, Function.class);
    return phpReturn != null && (phpReturn.getArgument() != null || (function != null && function.getTypeDeclaration() == null));
  }

  /**
   * Targets are compared as follows: fields and array elements by text ignoring whitespace, plain
   * variables by exact name. For example, `$a['k'] = 1` and `$a[ 'k' ] += 2` fail on class or
   * operator, while `$a['k'] = 1` and `$a[ 'k' ] = 2` pass.
   */
  public static boolean isHomogeneousAssignments(PsiElement patternAssignment, PsiElement assignment) {
    if (patternAssignment.getClass() != assignment.getClass()) {
      return false;
    }

    if (patternAssignment instanceof SelfAssignmentExpression pattern && assignment instanceof SelfAssignmentExpression) {
      if (pattern.getOperationType() != ((SelfAssignmentExpression)assignment).getOperationType()) {
        return false;
      }
    }

    if (patternAssignment instanceof AssignmentExpression && assignment instanceof AssignmentExpression) {
      PhpPsiElement patternVariable = ((AssignmentExpression)patternAssignment).getVariable();
      PhpPsiElement variable = ((AssignmentExpression)assignment).getVariable();

      if (patternVariable instanceof FieldReference && variable instanceof FieldReference) {
        return StringUtil.equalsIgnoreWhitespaces(patternVariable.getText(), variable.getText());
      }
      else if (patternVariable instanceof ArrayAccessExpression && variable instanceof ArrayAccessExpression) {
        return StringUtil.equalsIgnoreWhitespaces(patternVariable.getText(), variable.getText());
      }
      else if (patternVariable instanceof Variable && variable instanceof Variable) {
        return ((Variable)variable).getName().equals(((Variable)patternVariable).getName());
      }
      else {
        return false;
      }
    }
    return false;
  }

  /**
   * Each of these kinds has an effect on every path, so dropping a missing default would turn a
   * silent no-op into a thrown error.
   */
  private static boolean isDefaultCaseNeededForProperExtraction(PsiElement firstCaseLeftHandSide) {
    return firstCaseLeftHandSide instanceof PhpReturn || firstCaseLeftHandSide instanceof PhpEchoStatement ||
           firstCaseLeftHandSide instanceof PhpPrintExpression || firstCaseLeftHandSide instanceof PhpThrowExpression ||
           firstCaseLeftHandSide instanceof AssignmentExpression;
  }

  /**
   * Assignment is tested first through the first child, before the statement-level kinds. Example:
   * `$r = $x + 1;` yields the pair (assignment, `$x + 1`). Any unsupported shape yields
   * `Pair.empty()`.
   */
  public static @NotNull Pair<@Nullable PsiElement, @Nullable PhpExpression> destructureStatement(@NotNull PsiElement statement) {
    PsiElement firstChild = statement.getFirstChild();
    if (firstChild instanceof AssignmentExpression assignment) {
      return destructureAssignment(assignment);
    }

    if (statement instanceof PhpReturn) {
      PhpExpression argument = ObjectUtils.tryCast(((PhpReturn)statement).getArgument(), PhpExpression.class);
      // A bare return in a function without a declared return type gets a synthesized `null`
      // constant, so it can become an arm `=> null`. With a declared type, or outside a function,
      // the statement is rejected.
      if (argument == null) {
        Function function = PhpPsiUtil.getParentOfClass(statement, Function.class);
        if (function == null || function.getTypeDeclaration() != null) return Pair.empty();
        argument = PhpPsiElementFactory.createConstantReference(statement.getProject(), "null");
      }

      return Pair.create(statement, argument);
    }
    else if (firstChild instanceof PhpThrowExpression) {
      // The pair is (throw expression, thrown value). The `throw` keyword is restored later,
      // either by the prefix or by `getMatchExpressionText` for a default arm.
      PhpExpression argument = ((PhpThrowExpression)firstChild).getArgument();
      if (argument == null) {
        return Pair.empty();
      }

      return Pair.create(firstChild, argument);
    }
    else if (firstChild instanceof FunctionReference &&
             isSimpleStatementWithSingleExpression(statement) &&
             isAlwaysThrowExpression(firstChild)) {
      // The call itself serves as both parts; getLeftHandSideText gives it no prefix, so the match
      // stands alone as the statement.
      return Pair.create(firstChild, (FunctionReference)firstChild);
    }
    else if (statement instanceof PhpEchoStatement) {
      // The arm value is the first echo argument.
      PhpExpression argument = ObjectUtils.tryCast(ArrayUtil.getFirstElement(((PhpEchoStatement)statement).getArguments()), PhpExpression.class);
      if (argument == null) {
        return Pair.empty();
      }
      return Pair.create(statement, argument);
    }
    else if (firstChild instanceof PhpPrintExpression) {
      PhpExpression argument = ObjectUtils.tryCast(((PhpPrintExpression)firstChild).getArgument(), PhpExpression.class);
      if (argument == null) {
        return Pair.empty();
      }
      return Pair.create(firstChild, argument);
    }

    return Pair.empty();
  }

  /**
   * Ensures that the call makes up the whole statement, so nothing else in the statement is lost
   * when the call becomes the `match` statement.
   */
  private static boolean isSimpleStatementWithSingleExpression(@NotNull PsiElement statement) {
    return statement instanceof Statement && PhpPsiUtil.getOnlyPsiChild((Statement)statement, PsiElement.class) != null;
  }

  /**
   * Rejects `??=`, by-reference assignments, values that are not expressions, and targets other
   * than a variable, field or array element. The whole assignment is returned first so
   * `getLeftHandSideText` can rebuild `target op`.
   */
  public static @NotNull Pair<@Nullable PsiElement, @Nullable PhpExpression> destructureAssignment(@NotNull AssignmentExpression assignment) {
    PhpExpression value;
    if (isNullCoalesceAssignment(assignment) || PhpWorkaroundUtil.isAssignByReference(assignment) ||
        (value = ObjectUtils.tryCast(assignment.getValue(), PhpExpression.class)) == null) {
      return Pair.empty();
    }

    PhpPsiElement variable = assignment.getVariable();
    if (!(variable instanceof Variable) && !(variable instanceof FieldReference) && !(variable instanceof ArrayAccessExpression)) {
      return Pair.empty();
    }

    return Pair.create(assignment, value);
  }

  private static boolean isNullCoalesceAssignment(@NotNull PsiElement expr) {
    return expr instanceof SelfAssignmentExpression && ((SelfAssignmentExpression)expr).getOperationType() == PhpTokenTypes.opCOALESCE_ASGN;
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // `match` expressions require PHP 8.0.
    return PhpLanguageLevel.PHP800;
  }

  public static class PhpReplaceSwitchWithMatchExpressionFix extends PsiUpdateModCommandQuickFix {
    private static final LocalQuickFix INSTANCE = new PhpReplaceSwitchWithMatchExpressionFix();
    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.switch.with.match.expression");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // `element` is the switch's first child, as registered by the visitor.
      PhpSwitch switchStatement = PhpPsiUtil.getParentOfClass(element, PhpSwitch.class);
      assert switchStatement != null;

      List<? extends ControlStatementBranch> branches = PhpReplaceSwitchWithIfIntention.collectBranches(project, switchStatement);
      if (branches.isEmpty()) return;

      applyFix(project, switchStatement, switchStatement.getArgument(), branches);
    }

    /**
     * Builds the prefix plus the `match` text, parses it as one statement and swaps it in for the
     * switch. Example: the branches `case 1: $r = 'a';` and `default: $r = 'b';` produce
     * `$r=match($x){1=>'a',default=>'b',};`.
     */
    public static void applyFix(@NotNull Project project, PsiElement switchStatement, PsiElement argument, List<? extends ControlStatementBranch> branches) {
      String matchText = getMatchExpressionText(argument, branches);
      if (matchText == null) return;
      // The prefix comes from the first branch only, since the check already required every branch
      // to share its kind.
      String leftHandSideText = getLeftHandSideText(destructureStatement(branches.get(0).getOnlyBodyStatement()).first);
      if (leftHandSideText == null) return;

      PsiElement newStatement = switchStatement.replace(PhpPsiElementFactory.createStatement(project, leftHandSideText + matchText));
      PhpMatchExpression matchExpression = (PhpMatchExpression)PsiTreeUtil.findChildOfAnyType(newStatement, PhpMatchExpression.class);
      assert matchExpression != null;

      // After replacement, a plain assignment may absorb an earlier assignment as its default. A
      // return without a default arm may instead absorb the following return.
      AssignmentExpression assignmentExpression = (AssignmentExpression)PhpPsiUtil.getChildByCondition(newStatement, AssignmentExpression.INSTANCEOF);
      if (assignmentExpression != null && !(assignmentExpression instanceof SelfAssignmentExpression)) {
        tryMoveOuterAssignmentToDefaultArm(assignmentExpression, matchExpression);
      }
      else if (newStatement instanceof PhpReturn &&
               hasSuitableReturnForDefaultArmAfter(newStatement) &&
               matchExpression.getDefaultMatchArm() == null) {
        replaceOuterReturnWithDefaultArm(project, newStatement, matchExpression);
      }
    }

    /**
     * The next sibling return becomes `default => value`, or `default => null` for a bare return,
     * and is then deleted. Roughly, `return match($x){1=>'a',}; return 'z';` ends as a single
     * `return match` containing `default=>'z'`.
     */
    private static void replaceOuterReturnWithDefaultArm(@NotNull Project project,
                                                         @NotNull PsiElement newStatement,
                                                         @NotNull PhpMatchExpression matchExpression) {
      PhpReturn phpReturn = (PhpReturn)PhpPsiUtil.getNextSiblingByCondition(newStatement, PhpReturn.INSTANCEOF);
      assert phpReturn != null;

      PsiElement argument = phpReturn.getArgument();
      PhpMatchArm defaultArm = PhpPsiElementFactory.createMatchArm(project, "default", argument != null ? argument.getText() : "null");
      PhpUncoveredEnumCasesInspection.PhpAddMissingEnumCasesQuickFix.appendMatchArm(project, matchExpression, defaultArm);
      phpReturn.delete();
    }

    /**
     * Only plain variable targets are handled. For `$r = 0;` before the switch, the `0` becomes
     * the default arm and the earlier statement is deleted. If the match already has a default,
     * that earlier write is overwritten on every path and is simply deleted.
     */
    private static void tryMoveOuterAssignmentToDefaultArm(@NotNull AssignmentExpression expression, @NotNull PhpMatchExpression matchExpression) {
      PhpPsiElement variable = expression.getVariable();
      if (!(variable instanceof Variable)) {
        return;
      }

      Pair<PsiElement, PsiElement> prevAssignmentToValue = getPrevAssignmentStatementToAssignedValue(expression);
      PsiElement value = prevAssignmentToValue.second;
      if (value == null) {
        return;
      }

      if (matchExpression.getDefaultMatchArm() != null) {
        if (!(expression instanceof SelfAssignmentExpression)) {
          prevAssignmentToValue.first.delete();
        }
        return;
      }

      PhpMatchArm defaultArm = PhpPsiElementFactory.createMatchArm(expression.getProject(), "default", value.getText());
      PhpUncoveredEnumCasesInspection.PhpAddMissingEnumCasesQuickFix.appendMatchArm(expression.getProject(), matchExpression, defaultArm);

      prevAssignmentToValue.first.delete();
    }

    public static @NotNull Pair<PsiElement, PsiElement> getPrevAssignmentStatementToAssignedValue(AssignmentExpression assignmentExpression) {
      return getPrevAssignmentStatementToAssignedValue(assignmentExpression, assignmentExpression.getVariable());
    }

    /**
     * Walks control flow backwards from the variable's access instruction. A `Ref` carries the
     * result out of the anonymous processor. With no access instruction or no qualifying write,
     * the result is `Pair.empty()`.
     */
    public static @NotNull Pair<PsiElement, PsiElement> getPrevAssignmentStatementToAssignedValue(PsiElement statement, PhpPsiElement variable) {
      var instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
      if (instruction == null) {
        return Pair.empty();
      }

      Ref<Pair<PsiElement, PsiElement>> prevStatementToValueRef = new Ref<>(Pair.empty());
      PhpControlFlowUtil.processPreviousVariableAccesses(instruction, false, new PhpInstructionProcessor() {
        @Override
        public boolean processHostInstruction(PhpHostInstruction instruction) {
          // Host instructions are passed on to the default handling only when their anchor lies
          // inside `statement` itself. One anchored in any other statement makes this return
          // false.
          PsiElement parentStatement = PhpPsiUtil.getParentByCondition(instruction.getAnchor(), element -> element == statement,
                                                                       element -> element != statement && element instanceof Statement);
          if (parentStatement == null) {
            return false;
          }

          return super.processHostInstruction(instruction);
        }

        @Override
        public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
          // Every path here returns false. A (statement, value) pair is stored only when the
          // access reached is a plain write, `var = value`, to the same variable name.
          AssignmentExpression prevExpression = PhpPsiUtil.getParentOfClass(instruction.getAnchor(), AssignmentExpression.class);
          if (!instruction.getAccess().isWrite() || prevExpression == null || (prevExpression instanceof SelfAssignmentExpression)) {
            return false;
          }

          PhpPsiElement variableToMove = prevExpression.getVariable();
          if (variableToMove == null || !PhpLangUtil.equalsVariableNames(variable.getName(), variableToMove.getName())) {
            return false;
          }

          PhpPsiElement value = prevExpression.getValue();
          // The statement will be deleted and its value moved into a default arm that runs only
          // when no other arm matches, so values that may have side effects are refused.
          if (value == null || PhpSideEffectDetector.canContainSideEffect(value)) {
            return false;
          }

          Statement prevStatement = PhpPsiUtil.getParentOfClass(prevExpression, Statement.class);
          if (prevStatement == null) {
            return false;
          }

          prevStatementToValueRef.set(Pair.create(prevStatement, value));
          return false;
        }
      });

      return prevStatementToValueRef.get();
    }

    /**
     * Variables are rebuilt from their name with a `$`, while fields and array elements reuse
     * their source text, each followed by the operator. An always-throwing call gets an empty
     * prefix, so the `match` is the whole statement. Other kinds use their first child's text plus
     * a space.
     */
    public static @Nullable String getLeftHandSideText(@Nullable PsiElement element) {
      if (element == null) {
        return null;
      }
      if (element instanceof AssignmentExpression) {
        PhpPsiElement variable = ((AssignmentExpression)element).getVariable();
        if (variable instanceof Variable) {
          return "$" + ((Variable)variable).getName() + getAssignOpText(element);
        }

        if (variable instanceof FieldReference) {
          return variable.getText() + getAssignOpText(element);
        }
        if (variable instanceof ArrayAccessExpression) {
          return variable.getText() + getAssignOpText(element);
        }
      }
      else if (element instanceof FunctionReference) {
        return "";
      }

      return element.getFirstChild().getText() + " ";
    }

    /**
     * Gives the compound operator text, such as `+=` for `$a += 1`, and `=` otherwise.
     */
    public static String getAssignOpText(@NotNull PsiElement element) {
      if (element instanceof SelfAssignmentExpression) {
        PsiElement op = ((SelfAssignmentExpression)element).getOperation();
        if (op != null) {
          return op.getText();
        }
      }
      return "=";
    }

    /**
     * Produces `match(arg){v1,v2=>expr,...,default=>expr,};`, joining case values with commas and
     * leaving a trailing comma after the last arm.
     */
    private static @Nullable String getMatchExpressionText(PsiElement argument, List<? extends ControlStatementBranch> branches) {
      assert argument != null;
      StringBuilder matchBuilder = new StringBuilder("match(" + argument.getText() + "){");

      // When every branch throws, the prefix taken from the first branch already carries the
      // throw. Otherwise a throwing default needs `throw` inside its arm.
      boolean allThrows = ContainerUtil.all(branches, branch ->
        destructureStatement(branch.getOnlyBodyStatement()).first instanceof PhpThrowExpression);

      for (ControlStatementBranch branch : branches) {
        var destructuredStatement = destructureStatement(branch.getOnlyBodyStatement());
        PhpExpression expression = destructuredStatement.second;
        // A branch with no value expression aborts the whole rewrite, and `applyFix` then leaves
        // the switch untouched.
        if (expression == null) {
          return null;
        }

        if (branch.isDefault()) {
          matchBuilder.append("default");
        }
        else {
          matchBuilder.append(StringUtil.join(branch.getValues(), ","));
        }
        matchBuilder.append("=>");
        // For example, cases `$r = 1;` with `default: throw new E();` give `1=>1,default=>throw
        // new E(),`. An always-throwing call in the default is not a `PhpThrowExpression`, so the
        // call alone becomes the arm.
        if (!allThrows && branch.isDefault() && destructuredStatement.first instanceof PhpThrowExpression) {
          matchBuilder.append("throw ");
        }
        matchBuilder.append(expression.getText());
        matchBuilder.append(",");
      }

      matchBuilder.append("};");
      return matchBuilder.toString();
    }
  }
}
