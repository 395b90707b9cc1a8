/*
 * Reports calls made with `->` whose every resolved target is a static method, and offers a fix
 * that rewrites the call to use `::`. The visitor skips trait use rules, resolves each arrow call
 * strictly and checks whether the containing classes declare `__call`. If they do, the report
 * obeys the base class's magic-method options. Whether the fix is offered depends on the project's
 * PHP language level and on the call's receiver.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpStaticAsDynamicMethodCallInspection extends PhpStaticVsDynamicInspectionBase {
  public static class MakeCallStaticQuickFix extends PsiUpdateModCommandQuickFix {
    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("quickfix.make.call.static.name");
    }

    @Override
    protected void applyFix(@NotNull Project project,
                            @NotNull PsiElement element,
                            @NotNull ModPsiUpdater updater) {
      // The fix walks up from the flagged name node to the nearest member reference, but stops at
      // a statement boundary so that it never rewrites an enclosing call.
      MemberReference methodReference = PhpPsiUtil.getParentByCondition(element, false, MemberReference.INSTANCEOF, Statement.INSTANCEOF);
      if (methodReference == null) {
        return;
      }
      PhpExpression classReference = methodReference.getClassReference();
      // The visitor only reports arrow calls, and these always have a receiver, so a null class
      // reference is treated as impossible here.
      assert classReference != null;
      PsiElement arrow = PhpPsiUtil.getChildOfType(methodReference, PhpTokenTypes.ARROW);
      if (arrow == null) {
        updater.cancel(PhpBundle.message("quickfix.can.not.find.dynamic.method.reference"));
        return;
      }
      // Only the arrow token is swapped, so `$obj->foo()` becomes `$obj::foo()` and the receiver
      // and arguments are left as they are.
      arrow.replace(PhpPsiElementFactory.createScopeResolution(project));

      // `$this` cannot be the left side of `::` in the intended form, so `$this->foo()` becomes
      // `static::foo()`, which keeps late static binding.
      if ("$this".equals(classReference.getText())) {
        classReference.replace(PhpPsiElementFactory.createClassReference(project, "static"));
      }
    }
  }

  /**
   * A single stateless instance is shared by all reports, and its name is exposed for code that
   * looks up this fix by name.
   */
  private static final LocalQuickFix MAKE_CALL_STATIC_FIX = new MakeCallStaticQuickFix();
  public static final String MAKE_CALL_STATIC_FIX_NAME = MAKE_CALL_STATIC_FIX.getName();

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference methodReference) {
        // Method references inside trait use rules (`insteadof`/`as` clauses) are not calls, so
        // they are ignored.
        if (PhpPsiUtil.isOfType(methodReference.getParent(), PhpStubElementTypes.TRAIT_USE_RULE)) {
          return;
        }

        String methodName = methodReference.getName();
        if (methodName != null) {

          if (isDynamic(methodReference)) {
            Collection<Method> resolvedElements = methodReference.multiResolveStrict(Method.class);

            // An empty result means the call did not resolve, so nothing is reported. If even one
            // resolved candidate is non-static, the call is legitimate and is not reported either.
            if (!resolvedElements.isEmpty() && ContainerUtil.and(resolvedElements, method -> method.isStatic())) {
              Project project = methodReference.getProject();
              PhpType type = new PhpType();
              // The containing classes of all candidates form one type, so `__call` is looked for
              // across every class the call could target.
              resolvedElements.forEach(m -> type.add(m.getContainingClass()));

              boolean hasMagic = PhpCodeInsightUtil.hasMagicMethod(type, PhpIndex.getInstance(project), "__call");

              if (hasMagic) {
                // If `__call` exists, the call might be routed there on purpose. The options can
                // therefore suppress the report or give it its own severity.
                if (!isShowForMagic()) return;

                holder.registerProblem(methodReference.getNameNode().getPsi(),
                                       PhpBundle.message("inspection.static.method.called.as.dynamic.problem.magic"),
                                       getMagicHighlightType(), LocalQuickFix.notNullElements(getQuickFix(methodReference)));
              }
              else {
                holder.registerProblem(methodReference.getNameNode().getPsi(), PhpBundle.message("inspection.static.method.called.as.dynamic.problem"),
                                       LocalQuickFix.notNullElements(getQuickFix(methodReference)));
              }
            }
          }
        }
      }

      // The fix is always offered when the language level has uniform variable syntax. Below that
      // level, it is offered only when the receiver is a plain variable, because `$var::m()` is
      // valid syntax there. Otherwise null is returned, and notNullElements turns that into no
      // fixes.
      private static @Nullable LocalQuickFix getQuickFix(@NotNull MethodReference methodReference) {
        final PhpLanguageLevel languageLevel = PhpProjectConfigurationFacade
          .getInstance(methodReference.getProject()).getLanguageLevel();
        if (languageLevel.hasFeature(PhpLanguageFeature.UNIFORM_VARIABLE_SYNTAX)) {
          return MAKE_CALL_STATIC_FIX;
        }

        if (methodReference.getFirstChild() instanceof Variable) {
          return MAKE_CALL_STATIC_FIX;
        }

        return null;
      }

      // A call counts as dynamic only if it has a direct `->` child token, which rules out `::`
      // calls.
      private static boolean isDynamic(@NotNull MethodReference methodReference) {
        return PhpPsiUtil.getChildOfType(methodReference, PhpTokenTypes.ARROW) != null;
      }
    };
  }
}
