/*
 * Reports a class constant reached through a class reference that resolves to a class other than
 * the one declaring the constant, and offers to rewrite that reference to the declaring class. The
 * visitor checks each ClassConstantReference in turn. The qualifier must be a plain ClassReference
 * with a non-special name that resolves to a PhpClass. The constant must resolve to a class
 * constant whose containing class is neither a trait nor the referenced class. The declaring
 * class's FQN is stored in the quick fix, which later obtains the name to write and replaces the
 * reference.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.ClassConstImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.move.member.PhpMoveMemberProcessor;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public final class PhpClassConstantAccessedViaChildClassInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClassConstantReference(ClassConstantReference constantReference) {
        PhpExpression classReference = constantReference.getClassReference();
        if (!(classReference instanceof ClassReference)) {
          return;
        }

        String classReferenceName = classReference.getName();
        // Names that PhpLangUtil treats as special are skipped and never rewritten to a concrete
        // class.
        if (PhpLangUtil.isClassNameSpecial(classReferenceName)) {
          return;
        }

        PhpClass referencedClass = ObjectUtils.tryCast(((ClassReference)classReference).resolve(), PhpClass.class);
        if (referencedClass == null) {
          return;
        }

        ClassConstImpl classConst = ObjectUtils.tryCast(constantReference.resolve(), ClassConstImpl.class);
        PhpClass containingClass = classConst != null ? classConst.getContainingClass() : null;
        // Unresolved constants, constants declared in a trait and references already naming the
        // declaring class, as judged by classesEqual, are all left alone.
        if (containingClass == null || containingClass.isTrait() || PhpClassHierarchyUtils.classesEqual(containingClass, referencedClass)) {
          return;
        }

        holder.registerProblem(
          classReference,
          PhpBundle.message("inspection.message.constant.from.base.class.referenced.via.child.class", containingClass.getFQN()),
          new PhpReplaceWithClassReferenceQuickFix(containingClass.getFQN())
        );
      }
    };
  }

  /**
   * importClassAndGetName supplies the name to write at this spot from the FQN, with an empty list
   * as its second argument. A new ClassReference built from that name then replaces the old
   * element in the PSI.
   */
  public static void replaceWithClassReference(PhpPsiElement classReference, String classFQN) {
    String qualifiedName = PhpMoveMemberProcessor.importClassAndGetName(classReference, Collections.emptyList(), classFQN);
    PhpPsiElement newClassReference = PhpPsiElementFactory.createClassReference(classReference.getProject(), qualifiedName);
    classReference.replace(newClassReference);
  }

  private static class PhpReplaceWithClassReferenceQuickFix extends PsiUpdateModCommandQuickFix {
    private final @NotNull String myClassFQN;

    private PhpReplaceWithClassReferenceQuickFix(@NotNull @NlsSafe String classFQN) {
      myClassFQN = classFQN;
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.class.reference.with.base.class");
    }

    @Override
    public @NotNull String getName() {
      // The title shows only the short class name, while the full FQN is kept for the rewrite.
      return PhpBundle.message("php.replace.with", PhpLangUtil.toShortName(myClassFQN));
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // Rewrites the element the problem was registered on, which is the qualifying class
      // reference.
      replaceWithClassReference((PhpPsiElement)element, myClassFQN);
    }
  }
}
