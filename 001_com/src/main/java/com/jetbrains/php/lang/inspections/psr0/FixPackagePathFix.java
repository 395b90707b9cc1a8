/*
 * Quick fix that moves a namespace declaration to a new package name, keeping both the new and the
 * old name for its text. applyFix finds the namespace enclosing the problem element and runs a
 * move-namespace processor on it. The preview instead calls moveNamespace on the preview copy's
 * declaration and returns a diff. Both paths do nothing when no enclosing namespace exists; the
 * preview returns EMPTY in that case.
 */
package com.jetbrains.php.lang.inspections.psr0;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.refactoring.move.namespace.PhpMoveNamespaceProcessor;
import com.jetbrains.php.refactoring.move.namespace.PhpMoveNamespaceUsage;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

class FixPackagePathFix implements LocalQuickFix {
  private final String myNewPackage;
  private final String myOldPackage;

  /**
   * Either name may be empty; getName then shows it as a backslash through fixName.
   */
  FixPackagePathFix(String newPackage, String oldPackage) {
    myNewPackage = newPackage;
    myOldPackage = oldPackage;
  }

  @Override
  @NotNull
  public String getName() {
    // The text names the old package first and the new one second.
    return PhpBundle.message("fix.package.text", fixName(myOldPackage), fixName(myNewPackage));
  }

  // An empty package name stands for the global namespace
  private static String fixName(@NotNull String name) {
    return StringUtil.isEmpty(name) ? "\\" : name;
  }

  @Override
  @NotNull
  public String getFamilyName() {
    return PhpBundle.message("fix.package.text.family");
  }

  @Override
  public boolean startInWriteAction() {
    // applyFix runs the move processor itself, so the platform does not wrap the fix in a write
    // action.
    return false;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PhpNamespace phpNamespace = PhpPsiUtil.getParentOfClass(descriptor.getPsiElement(), PhpNamespace.class);
    if (phpNamespace != null) {
      // The namespace is passed as a one-element list with the target name and an empty map. The
      // anonymous subclass adds no behavior.
      new PhpMoveNamespaceProcessor(project, Collections.singletonList(phpNamespace), myNewPackage, Collections.emptyMap(), false, false) {
      }.run();
    }
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
    PhpNamespace phpNamespace = PhpPsiUtil.getParentOfClass(previewDescriptor.getPsiElement(), PhpNamespace.class);
    if (phpNamespace == null) return IntentionPreviewInfo.EMPTY;
    // Edits the declaration directly rather than running the processor, and DIFF has the platform
    // show the resulting text change.
    PhpMoveNamespaceUsage.PhpMoveNamespaceDeclaration.moveNamespace(phpNamespace, myNewPackage);
    return IntentionPreviewInfo.DIFF;
  }
}
