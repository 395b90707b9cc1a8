// Stand-in for the platform's CommonRefactoringUtil: read-only checks before a refactoring writes, and the errors it
// shows (a message dialog; in tests the error is thrown, as the platform does).
package com.intellij.refactoring.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Arrays;
import java.util.Collection;

public final class CommonRefactoringUtil {
  private CommonRefactoringUtil() {
  }

  public static class RefactoringErrorHintException extends RuntimeException {
    public RefactoringErrorHintException(String message) {
      super(message);
    }
  }

  public static boolean checkReadOnlyStatus(PsiElement element) {
    return checkReadOnlyStatus(element.getProject(), element);
  }

  public static boolean checkReadOnlyStatus(Project project, PsiElement element) {
    // Fails on any read-only element; the platform first asks its read-only status handler to make
    // the file writable and fails only if that is refused.
    if (element.isWritable()) return true;
    PsiFile file = element.getContainingFile();
    showErrorMessage("Cannot Modify", (file != null ? file.getName() : String.valueOf(element)) + " is read-only", null, project);
    return false;
  }

  /** Every element, and with recursive everything inside a directory element, must be writable. */
  public static boolean checkReadOnlyStatusRecursively(Project project, Collection<? extends PsiElement> elements, boolean recursive) {
    for (PsiElement element : elements) {
      if (!checkReadOnlyStatus(project, element)) return false;
      if (recursive && element instanceof PsiDirectory
          && !checkReadOnlyStatusRecursively(project, Arrays.asList(element.getChildren()), true)) {
        return false;
      }
    }
    return true;
  }

  public static void showErrorHint(Project project, Editor editor, String message, String title, String helpId) {
    showErrorMessage(title, message, helpId, project);
  }

  public static void showErrorMessage(String title, String message, String helpId, Project project) {
    if (ApplicationManager.getApplication() != null && ApplicationManager.getApplication().isUnitTestMode()) {
      throw new RefactoringErrorHintException(message);
    }
    Messages.showErrorDialog(message, title);
  }
  /** Orders usages so that changing one leaves the others' places alone: per file, the last first, an inner one before its outer one. */
  public static void sortDepthFirstRightLeftOrder(com.intellij.usageView.UsageInfo[] usages) {
    Arrays.sort(usages, java.util.Comparator
      .comparing((com.intellij.usageView.UsageInfo usage) -> String.valueOf(usage.getFile() == null ? null : usage.getFile().getVirtualFile()))
      .thenComparing(usage -> -usage.getElement().getTextRange().getStartOffset())
      .thenComparing(usage -> usage.getElement().getTextRange().getEndOffset()));
  }
}
