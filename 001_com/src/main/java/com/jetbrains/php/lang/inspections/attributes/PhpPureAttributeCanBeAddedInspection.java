/*
 * Suggests the Pure attribute for named functions and methods that the trivially-pure index
 * classifies as pure through non-trivial code. The index returns a purity kind and reports through
 * a Ref whether the body was non-trivial. Global purity leads to the Pure(true) message and fix.
 * Any other pure kind leads to plain Pure.
 */
package com.jetbrains.php.lang.inspections.attributes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTriviallyPureFunctionsIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTriviallyPureFunctionsIndex.PurityType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpPureAttributeCanBeAddedInspection extends PhpInspection {

  static final LocalQuickFix FIX = new PhpAddAttributeQuickFixBase("\\JetBrains\\PhpStorm\\Pure");
  /**
   * This variant is used only when the index classifies the function as PURE_GLOBAL.
   */
  static final LocalQuickFix GLOBAL_FIX = new PhpAddAttributeQuickFixBase("\\JetBrains\\PhpStorm\\Pure(true)");

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        PsiElement nameIdentifier = function.getNameIdentifier();
        // This cheap exclusion runs before the fuller purity computation below.
        if (nameIdentifier == null || PhpTriviallyPureFunctionsIndex.cannotBeTriviallyPure(function)) {
          return;
        }

        Ref<Boolean> nonTrivial = new Ref<>(false);
        PurityType purityType = PhpTriviallyPureFunctionsIndex.getPurityType(function, nonTrivial, true);
        // Anything NOT_PURE is not reported, and neither are functions the index finds pure only
        // in a trivial way.
        if (purityType == PurityType.NOT_PURE || !nonTrivial.get()) {
          return;
        }

        boolean global = purityType == PurityType.PURE_GLOBAL;
        // The problem is registered on the whole function, but its range is the name, taken
        // relative to the function element.
        holder.registerProblem(function,
                               nameIdentifier.getTextRangeInParent(),
                               PhpBundle.message("inspection.message.pure.can.be.added",
                                                 global ? "#[Pure(true)]" : "#[Pure]"),
                               global ? GLOBAL_FIX : FIX);
      }

      @Override
      public void visitPhpMethod(Method method) {
        // Methods are checked exactly like functions.
        visitPhpFunction(method);
      }
    };
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP800;
  }
}
