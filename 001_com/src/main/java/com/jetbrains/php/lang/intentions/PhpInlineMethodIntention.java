/*
 * Offers to inline the private PHP method at the caret when the method passes the inline-function
 * validation and has exactly one reference in its use scope. isAvailable checks these in order:
 * target found, private, valid, single usage. applyFix resolves the target again from the editor
 * and hands it to PhpInlineFunctionProcessor.
 */
package com.jetbrains.php.lang.intentions;

import com.google.common.collect.Streams;
import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.codeInspection.IntentionAndQuickFixAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Query;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.refactoring.PhpRefactoringErrorException;
import com.jetbrains.php.refactoring.inline.function.PhpInlineFunctionHandler;
import com.jetbrains.php.refactoring.inline.function.PhpInlineFunctionProcessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpInlineMethodIntention extends IntentionAndQuickFixAction {
  @Override
  public boolean isAvailable(@NotNull Project project, @Nullable Editor editor, PsiFile psiFile) {
    Method method = getTargetMethod(editor);
    if (method == null) {
      return false;
    }

    // Only private methods qualify, so all their callers lie in the class and one found usage is
    // the whole picture.
    if (!method.getAccess().isPrivate()) {
      return false;
    }

    if (!isValid(project, method)) {
      return false;
    }

    if (!hasOnlyOneUsage(method)) {
      return false;
    }

    return true;
  }

  @Nullable
  private static Method getTargetMethod(@Nullable Editor editor) {
    if (editor == null) {
      return null;
    }
    // The target is accepted either as the element a reference points to or as the declaration
    // whose name is under the caret.
    PsiElement targetElement = TargetElementUtil.findTargetElement(editor, TargetElementUtil.REFERENCED_ELEMENT_ACCEPTED | TargetElementUtil.ELEMENT_NAME_ACCEPTED);
    return ObjectUtils.tryCast(targetElement, Method.class);
  }

  private static boolean isValid(@NotNull Project project, @NotNull Method method) {
    try {
      // validate reports problems by throwing, and any such error simply makes the intention
      // unavailable.
      PhpInlineFunctionHandler.validate(project, method);
    }
    catch (PhpRefactoringErrorException e) {
      return false;
    }
    return true;
  }

  private static boolean hasOnlyOneUsage(@NotNull PsiElement element) {
    Query<PsiReference> search = ReferencesSearch.search(element, element.getUseScope());
    // limit(2) stops the search after a second hit, so the count is 1 only for exactly one
    // reference; zero or two or more fail.
    return Streams.stream(search.asIterable().iterator()).limit(2).count() == 1;
  }

  @Override
  public void applyFix(@NotNull Project project, PsiFile psiFile, @Nullable Editor editor) {
    // The method is resolved again at apply time, and a null editor makes this a no-op.
    Method method = getTargetMethod(editor);
    if (method == null) {
      return;
    }

    PhpInlineFunctionProcessor processor = new PhpInlineFunctionProcessor(project, method, null, false, true);
    processor.invokeProcess(false, true);
  }

  @Override
  public @NotNull String getName() {
    // The display name is the same bundle text as the family name.
    return getFamilyName();
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.inline.method.family.name");
  }
}
