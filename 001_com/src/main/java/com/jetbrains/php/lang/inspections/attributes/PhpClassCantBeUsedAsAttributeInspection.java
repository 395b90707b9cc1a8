/*
 * Reports PHP attributes whose class resolves but has no root \Attribute marker of its own, and
 * offers a fix that adds that marker. The visitor resolves each attribute's FQN through the PHP
 * index and checks every matching class with rootAttributes. When none of them is marked, it
 * registers a problem on the class reference. The quick fix stores only the FQN, looks the class
 * up again when applied, and inserts a newly built attribute list at the start of the class.
 */
package com.jetbrains.php.lang.inspections.attributes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpClassCantBeUsedAsAttributeInspection extends PhpInspection {

  /**
   * Names are compared with equalsClassNames rather than plain string equality; the fix also uses
   * this name to build the inserted attribute.
   */
  public static final String ROOT_ATTRIBUTE = "\\Attribute";

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpAttribute(PhpAttribute attribute) {
        final String fqn = attribute.getFQN();

        // The \Attribute class itself is skipped, so no check runs for it.
        if (PhpLangUtil.equalsClassNames(ROOT_ATTRIBUTE, fqn)) {
          return; //do not inspect root attribute
        }

        final Collection<PhpClass> classes = PhpIndex.getInstance(holder.getProject()).getAnyByFQN(fqn);

        // Nothing is reported when the FQN is null or resolves to no class. With duplicate
        // declarations, one marked class is enough to suppress the report.
        if (fqn != null && !classes.isEmpty() && !ContainerUtil.exists(classes, aClass -> rootAttributes(aClass).findAny().isPresent())) {
          final ClassReference reference = attribute.getClassReference();
          if (reference == null) {
            return;
          }
          final String message = PhpBundle.message("inspection.message.class.does.not.have.attribute", reference.getName());
          // The fix is offered only for exactly one match, because applyFix edits the first
          // indexed class; with several matches that choice is ambiguous.
          final LocalQuickFix[] fixes = classes.size() == 1 ? new LocalQuickFix[]{new PhpAddRootAttributeQuickFix(fqn)} : LocalQuickFix.EMPTY_ARRAY;
          holder.registerProblem(reference, message, fixes);
        }
      }
    };
  }

  /**
   * Scans only the class's own attributes; callers just test whether any element exists.
   */
  public static Stream<PhpAttribute> rootAttributes(PhpClass clazz) {
    return clazz.getAttributes().stream().filter(it -> PhpLangUtil.equalsClassNames(it.getFQN(), ROOT_ATTRIBUTE));
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP800;
  }

  private static class PhpAddRootAttributeQuickFix extends PsiUpdateModCommandQuickFix {

    private final String myFqn;

    private PhpAddRootAttributeQuickFix(String fqn) {
      myFqn = fqn;
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.attribute.attribute");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The class is looked up again by the stored FQN, not taken from element; if the index no
      // longer finds it, nothing changes.
      PhpClass phpClass = getClass(project);
      if (phpClass == null) {
        return;
      }
      // Edits go to the copy that the updater tracks, not to the original PSI.
      phpClass = updater.getWritable(phpClass);
      final PhpAttributesList list = createAttributeList(project, phpClass);
      // Inserting before the first child puts the attribute ahead of the modifiers and the class
      // keyword.
      phpClass.addBefore(list, phpClass.getFirstChild());
    }

    private PhpClass getClass(@NotNull Project project) {
      final Collection<PhpClass> classes = PhpIndex.getInstance(project).getAnyByFQN(myFqn);
      return ContainerUtil.getFirstItem(classes);
    }

    private static @NotNull PhpAttributesList createAttributeList(@NotNull Project project, PhpClass phpClass) {
      // Falls back to the class itself when no scope for use statements is found, so the qualified
      // name always has a context.
      final PhpPsiElement scope = ObjectUtils.notNull(PhpCodeInsightUtil.findScopeForUseOperator(phpClass), phpClass);
      return PhpPsiElementFactory.createAttributesList(project, PhpCodeInsightUtil.createQualifiedName(scope, ROOT_ATTRIBUTE));
    }
  }
}
