/*
 * Reports class, namespace and use-statement references through hooks of PhpCaseInsensitiveVisitor
 * and attaches a quick fix that rewrites each flagged reference using the resolved name known at
 * report time. Function and method references are handed whole to
 * PhpCaseInsensitiveFunctionProcessor with the same holder. Each fix class keeps the resolved name
 * from registration and, when applied, casts the flagged element back to the reference type it was
 * registered on, so the element passed to registerProblem and the fix must stay matched.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpCaseSensitiveQuickFix;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpMethodOrClassCallIsNotCaseSensitiveInspection extends PhpInspection {

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    // The anonymous visitor closes over holder, so every hook below reports into the same
    // ProblemsHolder for this file pass.
    return new PhpCaseInsensitiveVisitor() {
      @Override
      @NotNull
      public PhpCaseInsensitiveProcessor getClassReferenceProcessor() {
        // The processor receives the class reference and its resolved name; that name becomes the
        // fix's target spelling, and the reference itself is the element later cast to
        // PhpReference in PhpClassCaseSensitiveQuickFix.
        return (classReference, resolvedElementName) -> holder.registerProblem(classReference,
                                                                               PhpBundle.message(
                                                                                 "inspection.codeSmell.class.call.is.not.casesensitive"),
                                                                               new PhpClassCaseSensitiveQuickFix(resolvedElementName));
      }

      @Override
      @NotNull
      public PhpCaseInsensitiveFunctionProcessor getFunctionMethodProcessor() {
        // A new processor is built on each call, sharing only the holder.
        return new PhpCaseInsensitiveFunctionProcessor(holder);
      }

      @Override
      public void processNamespaceReference(PhpNamespaceReference namespaceReference, String referenceName, String resolvedName) {
        // The fix needs both names: referenceName is the text currently written and resolvedName
        // is the spelling to put in its place.
        holder.registerProblem(namespaceReference,
                               PhpBundle.message("inspection.codeSmell.namespace.reference.is.not.casesensitive"),
                               new PhpNamespaceCaseSensitiveQuickFix(resolvedName, referenceName));
      }

      @Override
      public void visitClassReferenceInUseStatement(ClassReference classReference, PsiElement resolvedElement) {
        // Only use-statement references that resolve to a namespace are handled here; any other
        // resolved element produces no report.
        if (resolvedElement instanceof PhpNamespace) {
          String referenceName = classReference.getText();
          if (referenceName != null) {
            String resolvedElementName = ((PhpNamespace)resolvedElement).getFQN();
            // Both the written text and the namespace FQN go through cutFirstAndLastDelimeter
            // first, so the comparison sees the two names in the same trimmed form.
            if (equalsCaseInsensitive(cutFirstAndLastDelimeter(referenceName), cutFirstAndLastDelimeter(resolvedElementName))) {
              holder.registerProblem(classReference,
                                     PhpBundle.message("inspection.codeSmell.namespace.reference.is.not.casesensitive"),
                                     new PhpUseCaseSensitiveQuickFix(resolvedElementName, referenceName));
            }
          }
        }
      }
    };
  }

  /**
   * Fix for plain class references: it renames the reference in place to the stored resolved name.
   */
  private static class PhpClassCaseSensitiveQuickFix extends PhpCaseSensitiveQuickFix {
    private PhpClassCaseSensitiveQuickFix(String resolvedElementName) {
      super(resolvedElementName);
    }

    /**
     * The cast holds because the problem is registered on a ClassReference, which this code then
     * treats as a PhpReference.
     */
    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      ((PhpReference)element).handleElementRename(myResolvedName);
    }

    @Override
    public @Nls @NotNull String getFamilyName() {
      return PhpBundle.message("quickfix.case.sensitive.name", "class reference");
    }
  }

  /**
   * Fix for namespace references; it keeps the written text alongside the resolved name that the
   * base class holds.
   */
  private static class PhpNamespaceCaseSensitiveQuickFix extends PhpCaseSensitiveQuickFix {
    private final String myReferenceName;

    private PhpNamespaceCaseSensitiveQuickFix(String resolvedName, String referenceName) {
      super(resolvedName);
      myReferenceName = referenceName;
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The resolved name is trimmed with cutFirstAndLastDelimeter before replacement, matching
      // the form used when the names were compared.
      PhpCaseInsensitiveVisitor.replaceReferenceWithDelimeter(project, (PhpReference)element, myReferenceName, PhpCaseInsensitiveVisitor.cutFirstAndLastDelimeter(myResolvedName));
    }

    @Override
    public @Nls @NotNull String getFamilyName() {
      return PhpBundle.message("quickfix.case.sensitive.name", "namespace reference");
    }
  }

  /**
   * Fix for namespace names inside use statements; it stores the resolved name in its own field as
   * well as passing it to the base class.
   */
  private static class PhpUseCaseSensitiveQuickFix extends PhpCaseSensitiveQuickFix {
    private final String myResolvedElementName;
    private final String myReferenceName;

    private PhpUseCaseSensitiveQuickFix(String resolvedElementName, String referenceName) {
      super(resolvedElementName);
      myResolvedElementName = resolvedElementName;
      myReferenceName = referenceName;
    }

    /**
     * The display name is the namespace-reference text, while getFamilyName below names the
     * use-statement variant.
     */
    @Override
    public @Nls @NotNull String getName() {
      return PhpBundle.message("quickfix.case.sensitive.name", "namespace reference");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      ClassReference classReference = (ClassReference)element;
      // Same replacement routine as the namespace fix, applied to the use-statement ClassReference
      // with the written text and the trimmed FQN.
      PhpCaseInsensitiveVisitor.replaceReferenceWithDelimeter(project, classReference, myReferenceName, PhpCaseInsensitiveVisitor.cutFirstAndLastDelimeter(myResolvedElementName));
    }

    @Override
    public @Nls @NotNull String getFamilyName() {
      return PhpBundle.message("quickfix.case.sensitive.name", "namespace reference in use statement");
    }
  }
}
