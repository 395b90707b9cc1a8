/*
 * Offers a quick fix that opens the change signature refactoring for the function called with a
 * given argument list. isAvailable resolves the call around the start element and asks
 * PhpChangeFunctionSignatureFromUsageQuickFix whether that function supports the refactoring.
 * invoke repeats the resolution from a ParameterList and hands the function and its arguments to
 * PhpChangeSignatureHandler. Because the handler's dialog does the work, the fix runs outside a
 * write action and its preview only shows a text note.
 */
package com.jetbrains.php.lang.inspections.parameterCountMismatch;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureHandler;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeFunctionSignatureManuallyQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  /**
   * The element is the PSI anchor the fix works on; invoke acts only when it is a ParameterList.
   */
  protected PhpChangeFunctionSignatureManuallyQuickFix(@Nullable PsiElement element) {
    super(element);
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile psiFile,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    ParameterList argumentsList = ObjectUtils.tryCast(startElement, ParameterList.class);
    // Any other start element makes the fix do nothing.
    if (argumentsList == null) {
      return;
    }

    // The argument list's parent is the call, and only the first resolved target is used when the
    // call resolves to several functions.
    Function function = ContainerUtil.getFirstItem(PhpWorkaroundUtil.resolveTargetFunctions((PsiElement)argumentsList.getParent()));
    PhpChangeSignatureHandler.invokeOnElement(project, editor, function, argumentsList);
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull PsiFile psiFile, @Nullable Editor editor, @NotNull PsiElement startElement,
                             @NotNull PsiElement endElement) {
    // The same parent-based resolution as in invoke, so availability and execution look at the
    // same function.
    Function function = ContainerUtil.getFirstItem(PhpWorkaroundUtil.resolveTargetFunctions((PsiElement)startElement.getParent()));
    return PhpChangeFunctionSignatureFromUsageQuickFix.supportChangeSignature(function);
  }

  @NotNull
  @Override
  public String getText() {
    // The visible text and the family name are the same message.
    return getFamilyName();
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return PhpBundle.message("php.change.function.signature.manually.quick.fix.family.name");
  }

  @Override
  public boolean startInWriteAction() {
    // False keeps invoke out of a write action, since the change signature dialog is modal and the
    // refactoring manages its own writes.
    return false;
  }

  @NotNull
  @Override
  public IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile psiFile) {
    // The preview does not run the refactoring; it shows a sentence saying the change signature
    // dialog will open.
    String text = PhpBundle.message("shows.0.dialog", RefactoringBundle.message("changeSignature.refactoring.name"));
    return new IntentionPreviewInfo.Html(HtmlChunk.text(text));
  }
}
