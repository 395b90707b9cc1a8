/*
 * Flags entries in a use list whose target namespace contains more than one backslash, and offers
 * a quick fix that moves the entry out. The visitor looks at each PhpUse whose grandparent is a
 * PhpUseList and counts the backslashes in the reference's immediate namespace name. It registers
 * the reference together with one fix instance that it shares across all its reports. The fix
 * climbs from that reference to the enclosing list. If the list holds several declarations, it
 * moves just that entry into its own statement; otherwise it splits the whole group.
 */
package com.jetbrains.php.lang.inspections.psr12;

import com.intellij.codeInspection.CleanupLocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.intentions.groupUse.PhpSplitSelectedGroupUseStatementIntention;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpCompoundNamespaceDepthInspection extends PhpInspection implements CleanupLocalInspectionTool {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    final ExtractUseQuickFix QUICK_FIX = ExtractUseQuickFix.createInstance();
    return new PhpElementVisitor() {
      @Override
      public void visitPhpUse(final PhpUse expression) {
        // Only uses whose grandparent is a use list are checked; any other placement is skipped.
        final PsiElement parent = expression.getParent().getParent();
        if (parent instanceof PhpUseList) {
          final PhpReference reference = expression.getTargetReference();
          // Example: an immediate namespace of "A\B\C" holds two backslashes and is reported,
          // while "A\B" holds one and is not; a null target reference is never reported.
          if (reference != null && StringUtil.countChars(reference.getImmediateNamespaceName(), '\\') > 1) {
            holder.registerProblem(reference,
                                   PhpBundle.message("inspection.message.psr.compound.namespace.with.depth.more.than.two.levels"),
                                   QUICK_FIX);
          }
        }
      }
    };
  }

  private static final class ExtractUseQuickFix extends PsiUpdateModCommandQuickFix {
    @Override
    public @NotNull @Nls(capitalization = Nls.Capitalization.Sentence) String getFamilyName() {
      return PhpBundle.message("psr.12.extract.namespace");
    }

    @Override
    protected void applyFix(@NotNull final Project project, @NotNull final PsiElement element, @NotNull final ModPsiUpdater updater) {
      // The problem sits on the target reference, so the fix climbs to the enclosing use list; if
      // none is found, nothing changes.
      final PhpUseList useList = PhpPsiUtil.getParentOfClass(element, PhpUseList.class);
      if (useList != null) {
        // With more than one declaration, only the flagged entry is pulled out; a list with a
        // single declaration is split whole instead.
        if (useList.getDeclarations().length > 1) {
          final PhpUse use = PhpPsiUtil.getParentOfClass(element, PhpUse.class);
          final PhpNamespaceReference namespaceReference = useList.getNamespaceReference();
          if (namespaceReference != null && use != null) {
            // The new statement reuses the entry's keyword and alias, and its name joins the fully
            // qualified group prefix with the entry's reference text.
            final PhpUseList newUseList = PhpPsiElementFactory
              .createUseStatementWithKeyword(project, PhpGroupUseElement.getKeyword(use, useList),
                                             PhpLangUtil.concat(PhpLangUtil.toFQN(namespaceReference.getFullName()),
                                                                PhpUseImpl.getReferenceText(use)),
                                             use.getAliasName());
            // The new statement is anchored before the still-present list, and the old entry is
            // removed only after that insertion.
            useList.getParent().addBefore(newUseList, useList);
            PhpCodeEditUtil.deleteUseOrUseList(use, useList);
          }
        }
        else {
          PhpSplitSelectedGroupUseStatementIntention.splitUseList(project, useList);
        }
      }
    }

    private static ExtractUseQuickFix createInstance() {
      return new ExtractUseQuickFix();
    }
  }
}
