/*
 * Warns when a PHPUnit test class or test method has no matching element under test. For a class
 * the descriptor treats as a test class, the target classes are found from its name; if there are
 * none, the class name is reported with a create-class fix. Then each own method named `test…` is
 * mapped to a target method name by stripping the prefix and lowercasing the first letter. It is
 * reported with a create-method fix when no target class declares that method itself. Fix variants
 * differ between on-the-fly and batch runs.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.quickfix.PhpUnitCreateTargetClassQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpUnitCreateTargetMethodQuickFix;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.phpunit.PhpUnitTestDescriptor;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public final class PhpUnitMissingTargetForTestInspection extends PhpInspection {
  /**
   * Case-sensitive prefix for test methods; its length also sets the minimum class name length for
   * the class-level check.
   */
  private static final String TEST_PREFIX = "test";

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClass(final PhpClass testClass) {
        if (PhpUnitTestDescriptor.INSTANCE.isTestClassName(testClass.getName()) && PhpUnitUtil.isTestClass(testClass)) {
          //check that test class has test target element
          final Collection<PhpClass> targetClasses = findTargetClasses(testClass);
          // A name no longer than four characters skips the class report, but its methods are
          // still checked.
          if (testClass.getName().length() > TEST_PREFIX.length()) {
            if (targetClasses.isEmpty()) {
              ASTNode nameNode = testClass.getNameNode();
              if (nameNode != null) {
                holder.registerProblem(nameNode.getPsi(), PhpBundle.message("inspection.phpunit.missing.target.element.ref"),
                                       isOnTheFly ? PhpUnitCreateTargetClassQuickFix.ON_THE_FLY : PhpUnitCreateTargetClassQuickFix.BATCH_MODE);
              }
            }
          }

          //check that test method have test target element

          for (Method method : testClass.getOwnMethods()) {
            CharSequence methodName = method.getNameCS();
            // PhpDocMethod instances are skipped.
            if (!(method instanceof PhpDocMethod) && StringUtil.startsWith(methodName, TEST_PREFIX)) {
              check(method, targetClasses);
            }
          }
        }
      }

      private void check(@NotNull Method testMethod, @NotNull Collection<PhpClass> targetClasses) {
        String targetMethodName = getTargetMethodName(testMethod);
        // A method named exactly `test` maps to an empty name and is not checked.
        if (StringUtil.isNotEmpty(targetMethodName)) {
          // Only methods declared in a target class count, not inherited ones. With no target
          // classes, `noneMatch` is true, so every such method is reported.
          boolean noMethodExists = targetClasses.stream().noneMatch(clazz -> clazz.findOwnMethodByName(targetMethodName) != null);
          ASTNode nameNode = testMethod.getNameNode();
          if (nameNode != null && noMethodExists) {
            holder.registerProblem(nameNode.getPsi(), PhpBundle.message("inspection.phpunit.missing.target.element.ref"),
                                   isOnTheFly ? PhpUnitCreateTargetMethodQuickFix.ON_THE_FLY : PhpUnitCreateTargetMethodQuickFix.BATCH_MODE);
          }
        }
      }
    };
  }

  public static @NotNull Collection<PhpClass> findTargetClasses(@NotNull PhpClass testClass) {
    return PhpUnitTestDescriptor.INSTANCE.findClasses(testClass, testClass.getName());
  }

  /**
   * Example: `testGetValue` becomes `GetValue`, then `getValue`.
   */
  public static @NotNull String getTargetMethodName(@NotNull Method testMethod) {
    return StringUtil.decapitalize(StringUtil.trimStart(testMethod.getName(), TEST_PREFIX));
  }
}
