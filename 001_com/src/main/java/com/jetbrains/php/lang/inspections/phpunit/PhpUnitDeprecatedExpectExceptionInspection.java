package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.PhpUnitReplaceDeprecatedUsageExpectExceptionQuickFix;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reports PHPUnit's {@code expectException()} called with one of the framework's error classes (deprecation, error,
 * notice, warning), for which TestCase has a method of its own; the fix calls that method instead.
 */
public final class PhpUnitDeprecatedExpectExceptionInspection extends PhpInspection {
  /**
   * Compared against the FQN of the resolved method, so a subclass that declares its own
   * expectException() is not reported.
   */
  private static final String EXPECT_EXCEPTION = "\\PHPUnit\\Framework\\TestCase.expectException";
  /** The error class given to expectException() and the TestCase method that expects it. */
  private static final Map<String, String> REPLACEMENTS = Map.of(
    "\\PHPUnit\\Framework\\Error\\Deprecated", "expectDeprecation",
    "\\PHPUnit\\Framework\\Error\\Error", "expectError",
    "\\PHPUnit\\Framework\\Error\\Notice", "expectNotice",
    "\\PHPUnit\\Framework\\Error\\Warning", "expectWarning");

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        String fqn = getClassFqnOfDeprecatedParameter(reference);
        ASTNode nameNode = reference.getNameNode();
        // The problem is anchored on the method name; a call with no name node is not reported.
        if (fqn == null || nameNode == null) return;
        // Never null here: getClassFqnOfDeprecatedParameter returns only keys of REPLACEMENTS.
        holder.registerProblem(nameNode.getPsi(), PhpBundle.message("inspection.message.function.deprecated.will.be.removed.in.phpunit"),
                               new PhpUnitReplaceDeprecatedUsageExpectExceptionQuickFix(REPLACEMENTS.get(fqn)));
      }
    };
  }

  /**
   * The FQN of the error class that a call of TestCase's expectException() is given as {@code X::class}, when that class
   * has a method of its own; null for any other call or argument.
   */
  public static @Nullable String getClassFqnOfDeprecatedParameter(@NotNull MethodReference reference) {
    // The name test is case-insensitive, as PHP method names are. It runs before resolving, so
    // calls with other names are never resolved.
    if (!"expectException".equalsIgnoreCase(reference.getName()) || !resolvesToExpectException(reference)) return null;
    PsiElement argument = reference.getParameter(0);
    // Only an X::class argument counts; a class name given as a string is not reported.
    if (!(argument instanceof ClassConstantReference constant) || !"class".equals(constant.getName())) return null;
    if (!(constant.getClassReference() instanceof ClassReference classReference)) return null;
    String fqn = classReference.getFQN();
    // The FQN must equal a key exactly, including the leading backslash.
    return fqn != null && REPLACEMENTS.containsKey(fqn) ? fqn : null;
  }

  private static boolean resolvesToExpectException(PhpReference reference) {
    // Any one resolve candidate that is TestCase's method is enough.
    for (ResolveResult result : reference.multiResolve(false)) {
      if (result.getElement() instanceof Method method && PhpLangUtil.equalsClassNames(method.getFQN(), EXPECT_EXCEPTION)) return true;
    }
    return false;
  }
}
