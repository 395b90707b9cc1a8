/*
 * Reports functions and methods whose return type is declared as mixed when the inferred return
 * type can be written as a narrower hint, and offers a quick fix that replaces mixed with that
 * hint. Methods go through the same path as functions. getReducedMixedTypeHint decides whether a
 * hint exists. For methods, it also checks the hint against each overriding method's declared
 * return type.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeReturnTypeQuickFix;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMixedReturnTypeCanBeReducedInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        final String hint = getReducedMixedTypeHint(function);
        if (StringUtil.isNotEmpty(hint)) {
          // The problem and the quick fix are anchored on the written return type, so a function
          // without one is skipped.
          final PhpReturnType declaration = (PhpReturnType)function.getTypeDeclaration();

          if (declaration != null) {
            holder.registerProblem(
              declaration,
              PhpBundle.message("inspection.message.type.can.be.reduced.to", hint),
              new PhpChangeReturnTypeQuickFix(holder.getProject(), PhpType.MIXED, createTypeFromHint(hint))
            );
          }
        }
      }

      @Override
      public void visitPhpMethod(Method method) {
        // PHPDoc-declared methods are excluded, and every other method reuses the function path.
        if (!(method instanceof PhpDocMethod)) {
          visitPhpFunction(method);
        }
      }
    };
  }

  @NlsSafe
  private static String getReducedMixedTypeHint(Function function) {
    if (!function.getDeclaredType().equals(PhpType.MIXED)) {
      return null;
    }

    final PhpType inferredType = function.getInferredType().global(function.getProject());
    // Types with unknown parts are not reported, and neither are types with five or more parts:
    // int|string (size 2) passes, while int|string|bool|float|array (size 5) stops here.
    if (inferredType.hasUnknown() || inferredType.size() >= 5) {
      return null;
    }

    final String hint = PhpMissingReturnTypeInspection.createTypeHint(
      PhpLanguageLevel.current(function.getProject()), function, function.getInferredType());

    // A hint that still reads mixed would change nothing, so it is not reported.
    if (StringUtil.isEmpty(hint) || hint.equals("mixed")) {
      return null;
    }

    // A narrower parent return type must stay compatible with overriding methods, or their
    // declarations would clash with it.
    if (function instanceof Method) {
      final PhpType type = createTypeFromHint(hint);
      if (!typeIsCompatibleWithChildrenReturnType(type, (Method)function)) {
        return null;
      }
    }

    return hint;
  }

  private static @NotNull PhpType createTypeFromHint(String hint) {
    return PhpChangeSignatureDialog.getTypeFromPresentation(hint, null);
  }

  private static boolean typeIsCompatibleWithChildrenReturnType(PhpType superMethodNewReturnType, Method superMethod) {
    // Starts true, so a method with no overriders, or whose overriders all lack a return
    // declaration, counts as compatible.
    Ref<Boolean> res = new Ref<>(true);
    Project project = superMethod.getProject();
    PhpClassHierarchyUtils.processOverridingMethods(superMethod, (childElement, subClass, baseClass) -> {
      Method childMethod = (Method)childElement;
      PhpReturnType declaration = (PhpReturnType)childMethod.getTypeDeclaration();
      // A child without a declared return type imposes no constraint; otherwise its declared type
      // must be compatible with the proposed parent type.
      res.set(declaration == null
              || PhpHierarchyChecksInspection.getCompatibility(project, childMethod,
                                                               superMethodNewReturnType,
                                                               childMethod.getDeclaredType()).isCompatible());
      // Returning the flag ends the walk at the first incompatible child, leaving false as the
      // result.
      return res.get();
    });
    return res.get();
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // The mixed type exists only from PHP 8.0 on.
    return PhpLanguageLevel.PHP800;
  }
}
