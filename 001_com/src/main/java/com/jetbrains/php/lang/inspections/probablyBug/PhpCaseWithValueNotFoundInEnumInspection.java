/*
 * Flags the first argument of a static `from` or `tryFrom` call on a backed enum when it matches
 * no backing value of the enum's cases, and offers fixes. The visitor only goes on if the call has
 * an argument, resolves solely to the `IntBackedEnum` or `StringBackedEnum` method, and every
 * class the qualifier resolves to is a backed enum. It then collects the cases' value descriptors
 * and reports the argument when all of them reject it. The fixes can replace `tryFrom` with null,
 * add a case to the single resolved enum, or replace the argument with an existing backing value.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.type.PhpExpressionAlwaysNullInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase.MatchResult;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase.PhpDefaultValueDescriptor;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public final class PhpCaseWithValueNotFoundInEnumInspection extends PhpInspection {
  /**
   * Shared by the resolution check and `isTryFrom`; `isTryFrom` compares it with
   * `PhpLangUtil.equalsMethodNames` rather than plain string equality.
   */
  private static final String TRY_FROM_METHOD_NAME = "tryFrom";

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        if (!reference.isStatic()) {
          return;
        }

        // Only the first argument is checked, and calls with no arguments are skipped.
        PsiElement argument = reference.getParameter(0);
        if (argument == null) return;

        PhpExpression classReference = reference.getClassReference();
        if (classReference instanceof ClassReference && resolvedToEnumFromMethod(reference)) {
          Collection<PhpClass> classes = ((ClassReference)classReference).multiResolveStrict(PhpClass.class);
          // A single non-enum or unbacked candidate among the resolved classes cancels the check,
          // so an ambiguous class reference is never reported.
          if (ContainerUtil.exists(classes, c -> !c.isEnum() || c.getBackedEnumType().isEmpty())) {
            return;
          }

          Collection<PhpDefaultValueDescriptor> descriptors = getDefaultValueDescriptors(classes);
          // The problem is raised only if every descriptor answers NOT_MATCHING; any other match
          // result suppresses it. `ContainerUtil.and` is true on an empty collection, so a backed
          // enum with no descriptors always reports.
          if (ContainerUtil.and(descriptors, d -> d.match(argument) == MatchResult.NOT_MATCHING)) {
            // `tryFrom` returns null instead of throwing on an unknown value, so its report is a
            // weak warning, while `from` gets the normal severity.
            holder.registerProblem(argument,
                                   PhpBundle.message("inspection.message.not.valid.backing.value.for.enum", argument.getText()),
                                   isTryFrom(reference) ? ProblemHighlightType.WEAK_WARNING : ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                   getFixes(classes, argument, descriptors, reference));
          }
        }
      }

      // Builds the fixes in a fixed order: the null replacement for `tryFrom`, then the add-case
      // fix, then one replacement per known backing value.
      private LocalQuickFix @NotNull [] getFixes(Collection<PhpClass> classes,
                                                 PsiElement argument,
                                                 Collection<PhpDefaultValueDescriptor> descriptors,
                                                 @NotNull MethodReference methodReference) {
        Collection<LocalQuickFix> fixes = new ArrayList<>();
        if (isTryFrom(methodReference)) {
          // `getFix` can yield null, so the fix is added only when one exists.
          ContainerUtil.addIfNotNull(fixes, PhpExpressionAlwaysNullInspection
            .getFix(methodReference, PhpBundle.message("php.replace.try.from.with.null.quick.fix.family.name")));
        }

        // The add-case fix is offered only on the fly, and only when resolution gave exactly one
        // class, because `getOnlyItem` returns null otherwise.
        if (isOnTheFly) {
          PhpClass phpClass = ContainerUtil.getOnlyItem(classes);
          if (phpClass != null) {
            fixes.add(LocalQuickFix.from(new PhpAddCaseWithValueQuickFix(ContainerUtil.getOnlyItem(classes), argument)));
          }

        }

        // Each descriptor's value text becomes a replacement fix, so an enum with three backed
        // cases yields three such fixes.
        for (PhpDefaultValueDescriptor d : descriptors) {
          fixes.add(LocalQuickFix.from(new PhpReplaceExpressionQuickFix(argument, d.getValue())));
        }

        return fixes.toArray(LocalQuickFix.EMPTY_ARRAY);
      }
    };
  }

  private static boolean isTryFrom(@NotNull MethodReference methodReference) {
    return PhpLangUtil.equalsMethodNames(methodReference.getName(), TRY_FROM_METHOD_NAME);
  }

  /**
   * Flattens the cases of every given class, drops cases with no descriptor, and collects the rest
   * into a set.
   */
  public static @NotNull Collection<PhpDefaultValueDescriptor> getDefaultValueDescriptors(Collection<PhpClass> classes) {
    return StreamEx.of(classes)
      .flatMap(e -> e.getEnumCases().stream())
      .map(PhpEnumCase::getDefaultValueDescriptor)
      .nonNull()
      .collect(Collectors.toSet());
  }

  private static boolean resolvedToEnumFromMethod(MethodReference reference) {
    Collection<Method> resolvedMethod = reference.multiResolveStrict(Method.class);
    // True when all resolved methods are the built-in `from`, or all are the built-in `tryFrom`.
    return resolvedToBackedEnumMethod(resolvedMethod, "from") || resolvedToBackedEnumMethod(resolvedMethod, TRY_FROM_METHOD_NAME);
  }

  private static boolean resolvedToBackedEnumMethod(Collection<Method> resolvedMethod, String name) {
    // Needs a non-empty resolution, and each resolved method's FQN must equal the interface name
    // plus the method, for example `\IntBackedEnum.from` or `\StringBackedEnum.from`.
    return !resolvedMethod.isEmpty() && ContainerUtil.and(resolvedMethod, m -> ("\\IntBackedEnum." + name).equals(m.getFQN()) ||
                                                                               ("\\StringBackedEnum." + name).equals(m.getFQN()));
  }

  /**
   * Adds an enum case whose value is the flagged argument's text, captured once at construction.
   */
  private static class PhpAddCaseWithValueQuickFix extends PsiUpdateModCommandAction<PhpClass> {
    private final @NlsSafe String myArgumentText;

    private PhpAddCaseWithValueQuickFix(PhpClass phpClass, PsiElement argument) {
      super(phpClass);
      this.myArgumentText = argument.getText();
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PhpClass phpClass, @NotNull ModPsiUpdater updater) {
      Project project = context.project();
      // The case is created with an empty name and the argument text as its value.
      PhpEnumCase newCase = PhpPsiElementFactory.createEnumCase(project, "", myArgumentText);
      PsiElement insertedElement = PhpCodeEditUtil.insertClassMember(phpClass, newCase);
      PsiElement opAsgn = PhpPsiUtil.getChildOfType(insertedElement, PhpTokenTypes.opASGN);
      // The caret lands on the `=` token of the inserted case, next to the empty name, or on the
      // inserted member if no `=` child is found.
      updater.moveCaretTo(ObjectUtils.notNull(opAsgn, insertedElement));
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.name.add.enum.case.with.value", myArgumentText);
    }
  }

  /**
   * Replaces the flagged argument with an expression parsed from one existing backing value's
   * text.
   */
  private static class PhpReplaceExpressionQuickFix extends PsiUpdateModCommandAction<PsiElement> {
    private final String myValue;

    private PhpReplaceExpressionQuickFix(PsiElement argument, @NotNull String value) {
      super(argument);
      myValue = value;
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PsiElement argument, @NotNull ModPsiUpdater updater) {
      argument.replace(PhpPsiElementFactory.createPhpPsiFromText(context.project(), PhpExpression.class, myValue));
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with", myValue);
    }
  }
}
