/*
 * Flags match expressions and switch statements over an enum-typed argument whose conditions all
 * name enum cases but leave some cases of that enum unhandled. Both visitors pass their conditions
 * and argument to getUncoveredEnumCasesIntersection. That method resolves the argument to one enum
 * FQN through multiResolveEnum and subtracts the cases the conditions reference through
 * getUncoveredEnumCases. Without a default arm or case the problem gets default highlighting. With
 * one, it is only an information hint, registered only on the fly. Each of the two quick fixes
 * recomputes the uncovered set when applied and inserts one arm or case per missing enum case.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInsight.intention.PriorityAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModCommand;
import com.intellij.modcommand.ModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.impl.PhpMatchExpressionImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.move.member.PhpMoveMemberProcessor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.MoreCollectors;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUncoveredEnumCasesInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMatchExpression(PhpMatchExpression matchExpression) {
        PhpExpression argument = matchExpression.getArgument();
        if (argument == null) {
          return;
        }

        // A non-empty result means every condition resolved to an enum case and at least one case
        // of the resolved enum is still missing.
        if (!getUncoveredEnumCasesIntersection(PhpMatchExpressionImpl.getAllConditions(matchExpression), argument).isEmpty()) {
          // The match keyword anchors the problem, and the quick fix later climbs from it to the
          // enclosing match expression.
          PsiElement matchKeyword = matchExpression.getFirstChild();

          // With no default arm, the fix offered alongside adding the cases is adding a default
          // arm.
          if (matchExpression.getDefaultMatchArm() == null) {
            holder.registerProblem(
              matchKeyword,
              PhpBundle.message("inspection.message.uncovered.enum.cases"),
              PhpAddMissingEnumCasesQuickFix.INSTANCE,
              LocalQuickFix.from(new PhpAnnotatorVisitor.PhpAddDefaultMatchArmQuickFix(matchKeyword))
            );
          }
          else if (isOnTheFly) {
            // When a default arm exists the missing cases are harmless, so only an editor-time
            // information hint is registered and batch runs report nothing.
            holder.registerProblem(
              matchKeyword,
              PhpBundle.message("inspection.message.uncovered.enum.cases"),
              ProblemHighlightType.INFORMATION,
              PhpAddMissingEnumCasesQuickFix.INSTANCE
            );
          }
        }
      }

      public void visitPhpSwitch(PhpSwitch switchStatement) {
        // A switch argument that is not a PhpExpression yields null here and the statement is
        // skipped.
        PhpExpression argument = ObjectUtils.tryCast(switchStatement.getArgument(), PhpExpression.class);
        if (argument == null) {
          return;
        }

        // Each case's condition feeds the same coverage check used for match arms.
        if (!getUncoveredEnumCasesIntersection(ContainerUtil.map(switchStatement.getCases(), ControlStatement::getCondition), argument).isEmpty()) {
          PsiElement switchKeyword = switchStatement.getFirstChild();
          if (switchStatement.getDefaultCase() == null) {
            holder.registerProblem(
              switchKeyword,
              PhpBundle.message("inspection.message.uncovered.enum.cases.switch"),
              PhpAddMissingEnumCasesInSwitchStatementQuickFix.INSTANCE
            );
          }
          else if (isOnTheFly) {
            holder.registerProblem(
              switchKeyword,
              PhpBundle.message("inspection.message.uncovered.enum.cases.switch"),
              ProblemHighlightType.INFORMATION,
              PhpAddMissingEnumCasesInSwitchStatementQuickFix.INSTANCE
            );
          }
        }
      }
    };
  }

  /**
   * @return enum cases not covered by the conditions, limited to case names left uncovered in every enum resolved by the argument expression
   */
  private static @NotNull Collection<PhpEnumCase> getUncoveredEnumCasesIntersection(@NotNull Collection<? extends PhpPsiElement> conditions,
                                                                                    @NotNull PhpExpression argument) {
    // Yields every declaration sharing a single enum FQN, or empty when the argument's type is not
    // exactly one enum.
    Collection<PhpClass> enums = multiResolveEnum(argument.getProject(), argument);
    if (enums.isEmpty()) {
      return Collections.emptyList();
    }

    // The cases returned always come from the first declaration; other declarations only narrow
    // them by name.
    Collection<PhpEnumCase> uncoveredEnumCases = getUncoveredEnumCases(conditions, ContainerUtil.getFirstItem(enums));
    if (enums.size() == 1) {
      return uncoveredEnumCases;
    }

    // Example: two declarations of enum E with cases A,B,C and A,B, and conditions covering A,
    // give uncovered name lists [B,C] and [B]. Their intersection is {B}, so only the first
    // declaration's B is returned.
    Set<String> caseNamesIntersection = StreamEx.of(enums)
      .map(e -> ContainerUtil.map(getUncoveredEnumCases(conditions, e), uncoveredCase -> uncoveredCase.getName()))
      .collect(MoreCollectors.intersecting());

    return ContainerUtil.filter(uncoveredEnumCases, uncoveredCase -> caseNamesIntersection.contains(uncoveredCase.getName()));
  }

  static @NotNull Collection<PhpClass> multiResolveEnum(@NotNull Project project, @NotNull PhpExpression argument) {
    // Each type string of the argument's inferred type is looked up by FQN in the index. Non-enum
    // classes are dropped and the rest are grouped by FQN, so duplicate declarations of one enum
    // share a group.
    Map<String, List<PhpClass>> fqnToEnums = argument.getGlobalType()
      .getTypes().stream()
      .flatMap(ts -> PhpIndex.getInstance(project).getAnyByFQN(ts).stream())
      .filter(PhpClass::isEnum)
      .collect(Collectors.groupingBy(PhpNamedElement::getFQN));

    // No enum, or a union of two different enums, gives an empty result and therefore no report.
    if (fqnToEnums.size() != 1) {
      return Collections.emptyList();
    }

    return ContainerUtil.getOnlyItem(fqnToEnums.entrySet()).getValue();
  }

  /**
   * @return difference of getEnumCases() and resolved enum case from each condition
   */
  private static @NotNull Collection<PhpEnumCase> getUncoveredEnumCases(@NotNull Collection<? extends PhpPsiElement> conditions,
                                                                        @NotNull PhpClass onlyEnum) {
    Set<PhpEnumCase> resolvedElements = new HashSet<>();
    // Any condition that is not a class constant reference resolving to at least one enum case
    // aborts with an empty list. A literal or call in one arm thus disables the whole report.
    for (PhpPsiElement condition : conditions) {
      if (condition instanceof ClassConstantReference) {
        Collection<PhpEnumCase> cases = ((PhpReference)condition).multiResolveStrict(PhpEnumCase.class);
        if (!cases.isEmpty()) {
          resolvedElements.addAll(cases);
          continue;
        }
      }
      return Collections.emptyList();
    }
    // Membership relies on PsiElement equality against the resolved cases. With no conditions at
    // all, every case of the enum is returned.
    return StreamEx.of(onlyEnum.getEnumCases()).filter(enumCase -> !resolvedElements.contains(enumCase)).toList();
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Enums first exist in PHP 8.1, so older language levels never run this inspection.
    return PhpLanguageLevel.PHP810;
  }

  /**
   * Imports the enum's FQN into the element's file where possible and joins the returned name with
   * the case name, e.g. Suit::Hearts.
   */
  private static @NotNull String getConditionText(@NotNull PhpPsiElement element, PhpEnumCase enumCase) {
    PhpClass enumClass = enumCase.getContainingClass();
    assert enumClass != null;
    String qualifiedName = PhpMoveMemberProcessor.importClassAndGetName(element, Collections.emptyList(), enumClass.getFQN());
    return qualifiedName + "::" + enumCase.getName();
  }

  public static class PhpAddMissingEnumCasesQuickFix extends ModCommandQuickFix implements PriorityAction {
    private static final LocalQuickFix INSTANCE = new PhpAddMissingEnumCasesQuickFix();
    /**
     * Every generated arm gets this throwing body so the inserted code parses and fails loudly
     * until filled in.
     */
    public static final String MATCH_BODY_TEXT = "throw new \\Exception('To be implemented')";

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.remaining.enum.cases");
    }

    @Override
    public @NotNull ModCommand perform(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The descriptor element is the match keyword, so its parent chain leads to the flagged
      // match expression.
      PhpMatchExpression matchExpression = PhpPsiUtil.getParentOfClass(descriptor.getPsiElement(), PhpMatchExpression.class);
      assert matchExpression != null && matchExpression.getArgument() != null;

      Collection<PhpExpression> conditions = PhpMatchExpressionImpl.getAllConditions(matchExpression);
      // The uncovered set is recomputed from the current PSI rather than carried over from the
      // visitor run.
      Collection<PhpEnumCase> uncoveredCases = getUncoveredEnumCasesIntersection(conditions, matchExpression.getArgument());

      // Edits go to the writable copy supplied by psiUpdate, and condition texts are built against
      // that copy so imports land in the edited file.
      return ModCommand.psiUpdate(matchExpression, (writableMatchExpression, updater) -> {
        for (PhpEnumCase enumCase : uncoveredCases) {
          PhpMatchArm matchArm = PhpPsiElementFactory.createMatchArm(project, getConditionText(writableMatchExpression, enumCase), MATCH_BODY_TEXT);
          appendMatchArm(project, writableMatchExpression, matchArm);
        }
      });
    }

    @Override
    public @NotNull Priority getPriority() {
      return Priority.TOP;
    }

    public static void appendMatchArm(@NotNull Project project,
                                      @NotNull PhpMatchExpression matchExpression,
                                      @NotNull PsiElement matchArm) {
      // For existing arms, a comma is added after the last arm and the new arm after that comma.
      // "A => 1" thus becomes "A => 1, B => throw ...".
      if (!matchExpression.getMatchArms().isEmpty()) {
        PhpMatchArm lastMatchArm = ContainerUtil.getLastItem(matchExpression.getMatchArms());

        PsiElement comma = matchExpression.addAfter(PhpPsiElementFactory.createComma(project), lastMatchArm);
        matchExpression.addAfter(matchArm, comma);
      }
      else {
        // For an empty match, the arm goes right after the opening brace followed by a comma.
        // Later calls then take the branch above, placing each new arm after the previous one.
        PsiElement newMatchArm = matchExpression.addAfter(matchArm, PhpPsiUtil.getChildOfType(matchExpression, PhpTokenTypes.chLBRACE));
        matchExpression.addAfter(PhpPsiElementFactory.createComma(project), newMatchArm);
      }
    }
  }

  public static class PhpAddMissingEnumCasesInSwitchStatementQuickFix extends ModCommandQuickFix implements PriorityAction {
    private static final LocalQuickFix INSTANCE = new PhpAddMissingEnumCasesInSwitchStatementQuickFix();

    @Override
    public @NotNull Priority getPriority() {
      return Priority.TOP;
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.remaining.enum.cases");
    }

    @Override
    public @NotNull ModCommand perform(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The start element is the switch keyword the problem was registered on.
      PhpSwitch switchStatement = PhpPsiUtil.getParentOfClass(descriptor.getStartElement(), PhpSwitch.class);
      assert switchStatement != null;
      PhpExpression argument = ObjectUtils.tryCast(switchStatement.getArgument(), PhpExpression.class);
      // The visitor only reported switches whose argument is a PhpExpression, so this cast is
      // expected to succeed.
      assert argument != null;

      Collection<PhpPsiElement> conditions = ContainerUtil.map(switchStatement.getCases(), ControlStatement::getCondition);
      Collection<PhpEnumCase> uncoveredCases = getUncoveredEnumCasesIntersection(conditions, argument);

      return ModCommand.psiUpdate(switchStatement, (writableSwitchStatement, updater) -> {
        for (PhpEnumCase enumCase : uncoveredCases) {
          // The case is parsed out of a whole switch statement because the factory builds PhpCase
          // elements from complete source text.
          String text = "switch(a){ case " + getConditionText(writableSwitchStatement, enumCase) + ": throw new \\Exception('To be implemented');}";
          PhpCase phpCase = PhpPsiElementFactory.createPhpPsiFromText(project, PhpCase.class, text);
          // Insertion placement is delegated to the helper shared with the default-case quick fix.
          PhpSwitchCaseWithoutDefaultBranchInspection.PhpAddDefaultSwitchCaseQuickFix.insertSwitchCase(writableSwitchStatement, phpCase);
        }
      });

    }
  }
}
