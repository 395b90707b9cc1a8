/*
 * Flags magic methods declared with the wrong visibility or static modifier and offers a
 * modifier-changing quick fix for each problem. __callStatic must be public and static. Every
 * other listed name must be public and non-static.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpChangeMethodModifiersQuickFix;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

public final class PhpInvalidMagicMethodModifiersInspection extends PhpInspection {
  /**
   * The comparator ignores case, so "__CALL" matches too; names outside this set, such as __clone
   * or __construct, are never checked here.
   */
  private static final Set<String> PUBLIC_MAGIC_METHODS = new TreeSet<>(String::compareToIgnoreCase) {{
    addAll(Arrays.asList("__callStatic", "__set", "__call", "__get", "__isset", "__unset", "__toString", "__debugInfo", "__invoke", "__serialize", "__unserialize"));
  }};

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethod(Method method) {
        String name = method.getName();
        if (PUBLIC_MAGIC_METHODS.contains(name)) {
          PsiElement node = method.getNameIdentifier();
          // A method without a name identifier has nothing to highlight and is skipped.
          if (node != null) {
            PhpModifier modifier = method.getModifier();
            // The name check also ignores case, matching the set's ordering.
            if ("__callStatic".equalsIgnoreCase(name)) {
              // The two checks are independent, so a private instance __callStatic gets two
              // problems, each offering the same public-static fix.
              if (!modifier.isPublic()) {
                holder.registerProblem(node, PhpBundle.message("inspection.magic.method.visibility.must.be.public", name),
                                       PhpChangeMethodModifiersQuickFix.CHANGE_TO_PUBLIC_STATIC);
              }
              if (!modifier.isStatic()) {
                holder.registerProblem(node, PhpBundle.message("inspection.magic.method.visibility.must.be.static", name),
                                       PhpChangeMethodModifiersQuickFix.CHANGE_TO_PUBLIC_STATIC);
              }
            }
            else {
              // A protected static __get gets both this problem and the static one below; both
              // offer the change-to-public fix.
              if (!modifier.isPublic()) {
                holder.registerProblem(node, PhpBundle.message("inspection.magic.method.visibility.must.be.public", name),
                                       PhpChangeMethodModifiersQuickFix.CHANGE_TO_PUBLIC);
              }
              if (modifier.isStatic()) {
                holder.registerProblem(node, PhpBundle.message("inspection.magic.method.visibility.cannot.be.static", name),
                                       PhpChangeMethodModifiersQuickFix.CHANGE_TO_PUBLIC);
              }
            }
          }
        }
      }
    };
  }
}
