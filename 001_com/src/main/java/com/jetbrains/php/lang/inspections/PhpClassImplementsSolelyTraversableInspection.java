/*
 * Reports classes that name Traversable directly in their implements list, which PHP rejects for
 * user classes unless they go through Iterator or IteratorAggregate. When Iterator or
 * IteratorAggregate is also listed and the project language level is 7.4 or higher, nothing is
 * reported. Otherwise the Traversable reference is highlighted with two fixes, one replacing it
 * with Iterator and one with IteratorAggregate. Each fix writes the interface name in the form
 * suited to the surrounding namespace scope.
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
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpClassImplementsSolelyTraversableInspection extends PhpInspection {
  private static final String ITERATOR_AGGREGATE = "\\IteratorAggregate";
  private static final String ITERATOR = "\\Iterator";

  /**
   * Both fixes hold only a class name, so one array is shared by every registered problem.
   */
  private static final LocalQuickFix[] FIXES = new LocalQuickFix[]{
    new PhpReplaceWithInterfaceQuickFix(ITERATOR),
    new PhpReplaceWithInterfaceQuickFix(ITERATOR_AGGREGATE)};

  private static final String TRAVERSABLE = "\\Traversable";

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        // Interfaces are skipped, because extending Traversable directly is allowed for them.
        if (clazz.isInterface()) {
          return;
        }

        List<ClassReference> elements = clazz.getImplementsList().getReferenceElements();
        ClassReference traversable = findByFqn(elements, TRAVERSABLE);
        if (traversable == null) return;

        if (findByFqn(elements, ITERATOR) != null || findByFqn(elements, ITERATOR_AGGREGATE) != null) {
          Project project = clazz.getProject();
          if (PhpProjectConfigurationFacade.getInstance(project).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP740)) {
            return;
          }
        }

        holder.registerProblem(traversable,
                               PhpBundle.message("class.implements.solely.traversable", clazz.getName()),
                               FIXES);
      }
    };
  }

  /**
   * Returns the first reference whose fully qualified name matches, or null when none does.
   */
  private static ClassReference findByFqn(List<ClassReference> elements, String fqn) {
    return ContainerUtil.find(elements, it -> PhpLangUtil.equalsClassNames(it.getFQN(), fqn));
  }

  private static final class PhpReplaceWithInterfaceQuickFix extends PsiUpdateModCommandQuickFix {
    private final String myInterfaceFqn;

    private PhpReplaceWithInterfaceQuickFix(String interfaceFqn) {
      myInterfaceFqn = interfaceFqn;
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      // Shows the short name in the fix title, so "\\IteratorAggregate" is shown as
      // IteratorAggregate.
      return PhpBundle.message("php.replace.with.interface.quick.fix.family.name", PhpLangUtil.toShortName(myInterfaceFqn));
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // With a namespace scope, the name is adapted to that scope's imports. With no scope, the
      // fully qualified name is inserted unchanged.
      PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(element);
      String name = scope != null ? PhpCodeInsightUtil.createQualifiedName(scope, myInterfaceFqn) : myInterfaceFqn;
      element.replace(PhpPsiElementFactory.createClassReference(project, name));
    }
  }
}
