/*
 * Reports PHP magic methods whose return type or parameters do not match the matching method that
 * the class from PhpClassHierarchyUtils.getObject declares for that name. The visitor looks up
 * that reference method first. It checks the return type through
 * PhpHierarchyChecksInspection.compatibleByReturnType and the parameters through
 * checkDeclarationsCompatibility. The static helpers also decide, for other code, whether types
 * should be inferred for a magic method.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpIncorrectMagicMethodSignatureInspection extends PhpInspection {
  /**
   * The set's ordering ignores case, so contains matches "__GET" or "__tostring" the same way PHP
   * resolves method names; __invoke is absent here and gets no signature check.
   */
  private static final Set<String> PHP8_CHECKED_MAGIC_METHODS = new TreeSet<>(String::compareToIgnoreCase) {{
    addAll(Arrays.asList("__callStatic", "__set", "__call", "__get", "__isset", "__unset", "__toString", "__debugInfo", "__serialize", "__unserialize",
                         "__wakeup", "__sleep", "__set_state", "__clone"));
  }};

  /**
   * @return true if we should infer a type for {@param method}. Return true for methods that are not checked magic methods
   * and for __serialize / __unserialize. For the other checked magic methods, return true only on PHP 8.0 or newer.
   */
  public static boolean shouldGenerateTypesForMagicMethod(@NotNull Project project, @NotNull Method method) {
    if (!isCheckedMagicMethod(method)) {
      return true;
    }
    // Uses equalsIgnoreCase to match the case-insensitive set above; these two names get inferred
    // types on every language level.
    if ("__serialize".equalsIgnoreCase(method.getName()) || "__unserialize".equalsIgnoreCase(method.getName())) {
      return true;
    }
    if (PhpLanguageLevel.current(project).isAtLeast(PhpLanguageLevel.PHP800)) {
      return true;
    }
    return false;
  }

  public static boolean isCheckedMagicMethod(@NotNull Method method) {
    return PHP8_CHECKED_MAGIC_METHODS.contains(method.getName());
  }

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethod(Method method) {
        // Method-level filter: every other method is skipped before any lookup in the project's
        // class hierarchy.
        if (!isCheckedMagicMethod(method)) return;

        Project project = method.getProject();
        PhpClass object = PhpClassHierarchyUtils.getObject(project);
        // Without that class there is no reference signature to compare against, so nothing is
        // reported.
        if (object == null) return;

        String methodName = method.getName();
        Method magicMethodStub = object.findOwnMethodByName(methodName);
        // A magic name that the reference class does not declare itself is silently skipped, even
        // if it is in the checked set.
        if (magicMethodStub == null) return;

        PhpReturnType returnType = (PhpReturnType)method.getTypeDeclaration();
        PhpType type = magicMethodStub.getDeclaredType();
        // Only an explicitly written return type can be highlighted; a method with no return
        // declaration passes this step whatever the reference type is.
        if (returnType != null && !PhpHierarchyChecksInspection.compatibleByReturnType(project, method, type).isCompatible()) {
          // The reference type is converted with global before being shown in the message.
          PhpType stubType = type.global(project);
          holder.registerProblem(returnType, PhpBundle.message("inspection.message.return.type.declaration.must.be.compatible.with", methodName, stubType));
        }

        Pair<PhpHierarchyChecksInspection.@NotNull Compatibility, @Nullable Parameter> parameterCompatibility =
          PhpHierarchyChecksInspection.checkDeclarationsCompatibility(magicMethodStub, method);
        Parameter parameter = parameterCompatibility.second;
        // A mismatch is ignored when the blamed parameter is the second parameter of __set.
        if (!parameterCompatibility.first.isCompatible() && !shouldSkipParameterCheck(parameter, method)) {
          // When no single parameter is blamed, the method name is highlighted instead; if that is
          // also null, no problem is registered.
          PsiElement nodeToHighlight = parameter != null ? parameter : method.getNameIdentifier();
          if (nodeToHighlight != null) {
            holder.registerProblem(nodeToHighlight, PhpBundle.message("inspection.message.declaration.should.be.compatible.with", compatibleParamsText(magicMethodStub)));
          }
        }
      }
    };
  }

  private static boolean shouldSkipParameterCheck(@Nullable Parameter parameter, @NotNull Method method) {
    // Compares by identity with getParameter(1), the second declared parameter.
    return method.getName().equalsIgnoreCase("__set") && parameter != null && parameter == method.getParameter(1);
  }

  /**
   * Builds the expected signature for the message: the reference method's name with its formatted
   * parameter list appended to the same builder.
   */
  private static String compatibleParamsText(@NotNull Method superMethod) {
    Parameter[] parameters = superMethod.getParameters();
    StringBuilder builder = new StringBuilder(superMethod.getName());
    return PhpPresentationUtil.formatParameters(builder, parameters).toString();
  }

  /**
   * The inspection only runs when the project language level is PHP 8.0 or newer.
   */
  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP800;
  }
}
