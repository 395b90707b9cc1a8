/*
 * For each element the PhpToStringImplementationVisitor passes to checkImplementation, this
 * resolves the element's type project-wide. It then reports the first class in that type that the
 * PhpToStringMethodsWithExceptionThrowIndex records as having a toString that throws. The
 * inspection runs only for language levels strictly below PHP740, where throwing from __toString
 * is a fatal error.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpFrontBackBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.probablyBug.PhpToStringImplementationVisitor;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpToStringMethodsWithExceptionThrowIndex;

import org.jetbrains.annotations.NotNull;

public final class PhpToStringMayProduceExceptionInspection extends PhpInspection {
  @Override
  public @NotNull
  PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpToStringImplementationVisitor() {
      @Override
      protected void checkImplementation(@NotNull PsiElement toStringElement) {
        Project project = holder.getProject();
        PhpType type = getToStringElementType(toStringElement).global(project);

        // Ambiguous types are skipped so that the warning is not raised on an uncertain
        // resolution.
        if (type.isAmbiguous()) {
          return;
        }

        // Only the first matching FQN, in the order returned by getTypes, is named in the message.
        String classFQNWithExceptionThrow = ContainerUtil.find(type.getTypes(),
                                                               fqn -> mayProduceExceptionThrow(project, fqn));

        if (classFQNWithExceptionThrow != null) {
          holder.registerProblem(toStringElement,
                                 PhpFrontBackBundle.message("PhpLanguageFeature.exception.throw.from.toString", classFQNWithExceptionThrow));
        }
      }
    };
  }

  /**
   * Primitive and plural type strings are not class names, so only the remaining FQNs reach the
   * index lookup.
   */
  private static boolean mayProduceExceptionThrow(Project project, String classFQN) {
    return !PhpType.isPrimitiveType(classFQN) &&
           !PhpType.isPluralType(classFQN) &&
           PhpToStringMethodsWithExceptionThrowIndex.hasToStringWithExceptionThrow(project, classFQN);
  }

  @Override
  protected boolean isLanguageLevelSupported(@NotNull Project project) {
    // A negative compareTo means the configured level is strictly below PHP740.
    return PhpProjectConfigurationFacade.getInstance(project).getLanguageLevel().compareTo(PhpLanguageLevel.PHP740) < 0;
  }
}
