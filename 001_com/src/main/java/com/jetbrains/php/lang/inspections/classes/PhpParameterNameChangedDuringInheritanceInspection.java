/*
 * Flags a method parameter whose name differs from the parameter at the same position in a
 * same-named method of an immediate parent, since renaming breaks calls that pass that argument by
 * name. Constructors, private methods, PHPDoc methods and trait members are skipped. For each
 * parameter before the first variadic one, the distinct differing parent names are gathered into
 * the message. A rename fix is attached only when there is a single such name and the inspection
 * runs in the editor.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.refactoring.rename.PsiElementRenameHandler;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.HashSet;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpParameterNameChangedDuringInheritanceInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethod(Method method) {
        if (method instanceof PhpDocMethod || method.getMethodType(true) == Method.MethodType.CONSTRUCTOR ||
            method.getModifier().isPrivate()) return;

        Parameter[] parameters = method.getParameters();
        // A leading variadic parameter would end the loop below at once, so the method is skipped
        // early.
        if (parameters.length == 0 || parameters[0].isVariadic()) return;

        PhpClass containingClass = method.getContainingClass();
        if (containingClass == null || containingClass.isTrait()) return;
        Collection<Parameter[]> superParameters = getSuperParameters(method, containingClass);

        for (int i = 0; i < parameters.length; i++) {
          // Positions from the first variadic parameter onward are not compared.
          if (parameters[i].isVariadic()) break;

          String parameterName = parameters[i].getName();
          if (StringUtil.isEmpty(parameterName)) continue;

          Collection<String> differentNames = getSuperParametersDifferentNames(superParameters, i, parameterName);
          if (!differentNames.isEmpty()) {
            // With two or more distinct parent names there is no single target, so no fix is
            // offered, and batch runs get none either.
            LocalQuickFix[] fixes = differentNames.size() == 1 && isOnTheFly ?
              new LocalQuickFix[]{new PhpRenameParameterQuickFix(ContainerUtil.getFirstItem(differentNames))} :
              LocalQuickFix.EMPTY_ARRAY;

            PsiElement identifier = parameters[i].getNameIdentifier();
            assert identifier != null;
            holder.registerProblem(identifier,
                                   PhpBundle.message("inspection.message.parameter.name.changed.from.to", StringUtil.join(differentNames, ", "), parameterName),
                                   fixes);
          }
        }
      }
    };
  }

  @Override
  protected @Nullable ProblemHighlightType getPhp8CustomSeverity() {
    return ProblemHighlightType.WARNING;
  }

  /**
   * One visited set is passed to the lookups in every immediate parent; parents lacking the method
   * contribute nothing.
   */
  private static @NotNull Collection<Parameter[]> getSuperParameters(Method method, PhpClass containingClass) {
    Collection<PhpClass> visited = new HashSet<>();
    return StreamEx.of(PhpClassHierarchyUtils.getImmediateParents(containingClass))
      .map(c -> c.findMethodByName(method.getName(), visited))
      .nonNull()
      .map(Function::getParameters)
      .collect(Collectors.toList());
  }

  /**
   * A parent with fewer parameters than parameterPosition + 1 is ignored. The set removes
   * duplicates: if two parents both name $a and the child uses $b, the result is {a} and the
   * rename fix can be offered.
   */
  private static @NotNull Collection<String> getSuperParametersDifferentNames(Collection<Parameter[]> superParameters,
                                                                              int parameterPosition,
                                                                              String parameterName) {
    return superParameters.stream()
      .filter(p -> parameterPosition < p.length)
      .map(p -> p[parameterPosition].getName())
      .filter(superName -> !PhpLangUtil.equalsParameterNames(superName, parameterName))
      .collect(Collectors.toSet());
  }

  private static class PhpRenameParameterQuickFix implements LocalQuickFix {
    private final @NlsSafe String myParameterName;

    private PhpRenameParameterQuickFix(@NlsSafe String name) {
      myParameterName = name;
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.rename.parameter.to.match.super");
    }

    @Override
    public @IntentionName @NotNull String getName() {
      return PhpBundle.message("intention.name.rename.to", myParameterName);
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The problem is registered on the name identifier, so this non-strict search climbs from it
      // to the enclosing Parameter.
      Parameter parameter = PhpPsiUtil.getParentOfClass(descriptor.getStartElement(), false, Parameter.class);
      if (parameter == null) {
        return;
      }
      PsiElementRenameHandler.rename(parameter, project, parameter, null, myParameterName);
    }

    @Override
    public boolean startInWriteAction() {
      // Returning false calls applyFix outside a write action, leaving the rename handler to run
      // the refactoring itself.
      return false;
    }
  }
}
