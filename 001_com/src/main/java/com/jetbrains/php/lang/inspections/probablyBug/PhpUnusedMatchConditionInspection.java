/*
 * Flags match conditions that can never equal the subject, and the default arm once enum cases and
 * null already cover every value. getUnusedConditions gives up on ambiguous subject types, then
 * marks conditions whose type is incompatible with the subject, then, when enums are supported,
 * adds the enum-coverage results. getUnusedConditionsByEnum is package-visible and shared with the
 * switch inspection; it returns either nothing or the mismatching conditions plus the default.
 * Each reported element gets a delete quick fix, and the check needs PHP 8.0.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.type.PhpStrictTypeCheckingInspection;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpDefaultMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.impl.PhpMatchExpressionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see PhpUncoveredEnumCasesInspection
 */
public final class PhpUnusedMatchConditionInspection extends PhpInspection {
  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMatchExpression(PhpMatchExpression matchExpression) {
        PhpExpression argument = matchExpression.getArgument();
        // A match without a subject expression has nothing to compare against.
        if (argument == null) {
          return;
        }
        for (PsiElement condition : getUnusedConditions(matchExpression, argument)) {
          holder.problem(condition, PhpBundle.message("inspection.message.condition.is.never.matched"))
            .highlight(ProblemHighlightType.LIKE_UNUSED_SYMBOL)
            .fix(PhpDuplicateMatchConditionInspection.getDeleteElementFix(condition, PhpBundle.message("quickfix.remove.unused.condition")))
            .register();
        }
      }
    };
  }

  private static Collection<PsiElement> getUnusedConditions(@NotNull PhpMatchExpression matchExpression,
                                                            @NotNull PhpExpression argument) {
    PhpType argumentType = argument.getGlobalType();
    // A set, so a condition found by both the type check and the enum check is reported once.
    Set<PsiElement> unusedConditions = new HashSet<>();

    // if matched subject has generated type then `match` always matching
    if (argumentType.isAmbiguous()) {
      return Collections.emptyList();
    }

    Collection<PhpExpression> conditions = PhpMatchExpressionImpl.getAllConditions(matchExpression);

    // unused conditions by types compatibility
    for (PhpExpression condition : conditions) {
      // Any condition whose global type is incompatible with the subject's type is marked,
      // independently of enum coverage.
      if (!PhpStrictTypeCheckingInspection.isTypeCompatible(argumentType, condition.getGlobalType())) {
        unusedConditions.add(condition);
      }
    }

    if (PhpLanguageFeature.ENUM_CLASSES.isSupported(argument.getProject())) {
      // The default arm is represented by its first child, which is the element reported and
      // removed.
      PsiElement defaultCondition = ObjectUtils.doIfNotNull(matchExpression.getDefaultMatchArm(),
                                                            defaultArm -> ((PhpDefaultMatchArm)defaultArm).getFirstChild());
      unusedConditions.addAll(getUnusedConditionsByEnum(argument, conditions, defaultCondition));
    }

    return unusedConditions;
  }

  /**
   * Return empty list if {@code argument} is invalid subject for enum checking for any reason.
   */
  static @NotNull Collection<PsiElement> getUnusedConditionsByEnum(@NotNull PhpExpression argument,
                                                                   @NotNull Collection<? extends PsiElement> conditions,
                                                                   @Nullable PsiElement defaultCondition) {
    PhpType argumentType = argument.getGlobalType();
    // A subject typed `Suit|null` has one non-null type and is analyzed, while `Suit|int` has two
    // and yields nothing.
    if (argumentType.filterNull().size() != 1) {
      // several non-null types are not supported
      return Collections.emptyList();
    }
    Collection<PhpClass> enums = PhpUncoveredEnumCasesInspection.multiResolveEnum(argument.getProject(), argument);
    if (enums.isEmpty()) {
      return Collections.emptyList();
    }
    else {
      // Union of the cases of every enum the subject resolves to; full coverage is measured
      // against this set.
      Set<PhpEnumCase> enumCasesUnion = enums.stream()
        .flatMap(enumClass -> enumClass.getEnumCases().stream())
        .collect(Collectors.toSet());
      Set<PhpEnumCase> coveredCases = new HashSet<>();
      Set<PsiElement> unusedCandidates = new HashSet<>();
      // Non-nullable subjects need no null condition; nullable ones are covered only once a null
      // condition appears.
      boolean nullCovered = !argumentType.isNullable();
      for (PsiElement condition : conditions) {
        // Only the first null condition on a nullable subject covers null; a repeated null, or
        // null on a non-nullable subject, falls through to the final branch and becomes a
        // candidate.
        if (PhpLangUtil.isNull(condition) && !nullCovered) {
          nullCovered = true;
        }
        else if (condition instanceof ClassConstantReference) {
          Collection<PhpEnumCase> cases = ((PhpReference)condition).multiResolveStrict(PhpEnumCase.class);
          // A condition resolving to no cases passes containsAll but adds nothing, so it is
          // neither covered nor a candidate.
          if (enumCasesUnion.containsAll(cases)) {
            coveredCases.addAll(cases);
          }
          else {
            // at least one analyzed case conditions mismatch
            unusedCandidates.add(condition);
          }
        }
        else {
          // at least one analyzed case conditions mismatch
          unusedCandidates.add(condition);
        }
      }
      // Example: nullable enum Suit {Hearts, Spades} with conditions Suit::Hearts, Suit::Spades,
      // null and 42 is fully covered, so 42 and the default are returned; dropping Suit::Spades
      // returns nothing, candidates included.
      if (coveredCases.equals(enumCasesUnion) && nullCovered) {
        ContainerUtil.addIfNotNull(unusedCandidates, defaultCondition);
        return unusedCandidates;
      }
      else {
        return Collections.emptyList();
      }
    }
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Match expressions require PHP 8.0, so lower language levels are not inspected.
    return PhpLanguageLevel.PHP800;
  }
}
