/*
 * Reports deprecated argument usage in calls to global functions and to methods named roll or
 * setStub, highlighted as deprecated and without quick fixes. A call is checked only when it
 * resolves to exactly one distinct FQN. getProblemDescriptor then tries its rules in order and
 * returns the first that matches. Some rules apply only when the project language level is PHP 8.3
 * or higher, and type rules work on the argument's globally resolved PhpType. PHP 8.1 is declared
 * as the minimum supported language level.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDeprecatedStdLibCallInspection extends PhpInspection {

  /**
   * Functions reported when their first argument is an object.
   */
  private static final Set<String> ARRAY_ACCESS_ARGUMENTS = Set.of("\\key", "\\current", "\\next", "\\prev", "\\reset");
  /**
   * Functions reported when called with no argument at PHP 8.3 or higher.
   */
  private static final Set<String> GET_CLASS_FUNCTIONS = Set.of("\\get_class", "\\get_parent_class");

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        String referenceName = reference.getName();
        // Calls without a name, calls that are not global calls of that name, and references that
        // sit directly in a use statement are skipped.
        if (referenceName == null ||
            !PhpCodeInsightUtil.isGlobalFunctionCallWithName(reference, referenceName) ||
            reference.getParent() instanceof PhpUse) {
          return;
        }

        // Resolved FQNs are gathered into a set, so duplicate declarations with the same FQN count
        // once. getOnlyItem returns null for zero or several distinct FQNs, and such unresolved or
        // ambiguous calls are skipped.
        String functionFQN = ContainerUtil.getOnlyItem(
                               reference.multiResolveStrict(Function.class).stream()
                                 .map(PhpNamedElement::getFQN).collect(Collectors.toSet()));
        if (functionFQN == null) {
          return;
        }

        ProblemDescriptor descriptor = getProblemDescriptor(reference, functionFQN);
        if (descriptor != null) {
          holder.registerProblem(descriptor);
        }
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        // Only these two method names are forwarded. The FQN checks later pick the owning class,
        // for example "\\IntlCalendar.roll".
        if ("roll".equals(reference.getName()) || "setStub".equals(reference.getName())) {
          visitPhpFunctionCall(reference);
        }
      }

      private @Nullable ProblemDescriptor getProblemDescriptor(FunctionReference reference, String functionFQN) {
        // For ctype_ functions the result of the type check is returned directly, even when it is
        // null, so no later rule is tried for them; the same holds for IntlCalendar.roll.
        if (functionFQN.startsWith("\\ctype_")) {
          // Only a first argument whose type equals int exactly is reported; a union such as
          // int|string fails the equals check.
          return getTypedParameter(reference, 0, PhpType.INT::equals);
        }
        if (functionFQN.equals("\\IntlCalendar.roll")) {
          // The second argument, at index 1, is checked for a boolean type.
          return getTypedParameter(reference, 1, PhpType::isBoolean);
        }

        PsiElement firstArgument = reference.getParameter(0);
        if (PhpLangUtil.equalsFunctionNames("\\mb_check_encoding", functionFQN) && firstArgument == null) {
          return createDescriptor(reference,
                                  PhpBundle.message("inspection.message.call.without.arguments.deprecated", PhpLangUtil.toShortName(functionFQN)));
        }
        // isObject returns false for a null argument, so calls without arguments pass this rule.
        if (ARRAY_ACCESS_ARGUMENTS.contains(functionFQN) && isObject(firstArgument)) {
          return createDescriptor(firstArgument,
                                  PhpBundle.message("inspection.message.argument.with.type.deprecated.for.this.call", PhpType.OBJECT));
        }

        // Every rule below is skipped under PHP 8.3.
        if (PhpLanguageLevel.current(reference.getProject()).isAtLeast(PhpLanguageLevel.PHP830)) {
          if (GET_CLASS_FUNCTIONS.contains(functionFQN) && firstArgument == null) {
            return createDescriptor(reference,
                                    PhpBundle.message("inspection.message.call.without.arguments.deprecated", PhpLangUtil.toShortName(functionFQN)));
          }
          // Any call with more than one argument matches.
          if (PhpLangUtil.equalsFunctionNames("\\ldap_connect", functionFQN) && reference.getParameters().length > 1) {
            return createDescriptor(reference,
                                    PhpBundle.message("inspection.message.call.with.two.arguments.deprecated", PhpLangUtil.toShortName(functionFQN)));
          }
          if ((functionFQN.equals("\\Phar.setStub") || functionFQN.equals("\\PharData.setStub")) && reference.getParameters().length > 1) {
            return createDescriptor(reference,
                                    PhpBundle.message("inspection.message.call.with.two.arguments.deprecated", PhpLangUtil.toShortName(functionFQN)));
          }

          if (functionFQN.equals("\\mb_strimwidth")) {
            // The width is looked up by the name "width" or by position 2, the third argument.
            PsiElement width = reference.getParameter("width", 2);

            // An argument that is not a PhpTypedElement, or whose type isAlwaysNegativeNumber does
            // not accept, is not reported.
            if (width instanceof PhpTypedElement typed && PhpAnnotatorVisitor.isAlwaysNegativeNumber(typed.getGlobalType())) {
              return createDescriptor(reference, PhpBundle.message("inspection.message.call.with.negative.width.deprecated"));
            }
          }
        }
        return null;
      }


      // The problem is placed on the argument itself, and the message names its resolved type. The
      // result is null when the argument is missing or the predicate rejects the type.
      private @Nullable ProblemDescriptor getTypedParameter(FunctionReference f,
                                                            int index,
                                                            Predicate<PhpType> typePredicate) {
        PsiElement argument = f.getParameter(index);
        if (argument == null) {
          return null;
        }

        PhpType type = new PhpType().add(argument).global(holder.getProject());
        if (typePredicate.test(type)) {
          return createDescriptor(argument,
                                  PhpBundle.message("inspection.message.argument.with.type.deprecated.for.this.call", type));
        }
        return null;
      }

      // Both whole call references and single arguments are passed here, despite the parameter
      // name.
      private @NotNull ProblemDescriptor createDescriptor(@NotNull PsiElement argument,
                                                          @InspectionMessage String template) {
        return InspectionManager.getInstance(holder.getProject()).createProblemDescriptor(
          argument,
          template, isOnTheFly,
          LocalQuickFix.EMPTY_ARRAY,
          ProblemHighlightType.LIKE_DEPRECATED);
      }
    };
  }

  private static boolean isObject(PsiElement parameter) {
    if (parameter == null) {
      return false;
    }

    PhpType type = new PhpType().add(parameter).global(parameter.getProject());
    // A type counts as an object only when it is not ambiguous and every component type converts
    // to object.
    return !type.isAmbiguous() && ContainerUtil.all(type.getTypes(), t -> PhpType.OBJECT.isConvertibleFrom(PhpType.from(t),
                                                                                                          PhpIndex.getInstance(parameter.getProject())));
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP810;
  }
}
