/*
 * Changes an overriding method's visibility to protected. The fix treats the parent of the
 * reported element as the method. It passes that method, with the editor found for the reported
 * element, to a shared PhpMakeProtectedIntention. Because startInWriteAction returns false, that
 * call runs without a write action held. The preview edits the preview copy's method directly and
 * shows a diff.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiEditorUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.intentions.changeVisibility.PhpMakeProtectedIntention;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureUsageProcessor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpOverridingMethodVisibilityQuickFix extends PhpQuickFixBase {
  /**
   * Single shared instance; the fix keeps no per-use state.
   */
  public static final PhpOverridingMethodVisibilityQuickFix INSTANCE = new PhpOverridingMethodVisibilityQuickFix();
  private static final PhpMakeProtectedIntention MAKE_PROTECTED_INTENTION = new PhpMakeProtectedIntention();

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("quickfix.overriding.method.visibility");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    Editor editor = PsiEditorUtil.findEditor(descriptor.getPsiElement());
    // Unchecked cast: the problem must be registered on a direct child of the Method, or this
    // throws ClassCastException.
    Method method = (Method) descriptor.getPsiElement().getParent();
    MAKE_PROTECTED_INTENTION.doChangeAccess(project, editor, method);
  }

  @Override
  public boolean startInWriteAction() {
    // Returning false runs applyFix, and so doChangeAccess, outside a write action.
    return false;
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
    PsiElement method = previewDescriptor.getPsiElement().getParent();
    // When the parent is not a Method, the preview falls back to EMPTY instead of failing as
    // applyFix would.
    if (method instanceof Method) {
      PhpChangeSignatureUsageProcessor.updateMethodVisibility((Method)method, "protected");
      return IntentionPreviewInfo.DIFF;
    }
    return IntentionPreviewInfo.EMPTY;
  }
}
