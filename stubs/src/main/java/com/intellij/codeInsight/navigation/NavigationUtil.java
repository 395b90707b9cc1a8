// Stand-in for the platform's NavigationUtil: popups of navigation targets.
package com.intellij.codeInsight.navigation;

import com.intellij.ide.util.DefaultPsiElementCellRenderer;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.PopupChooserBuilder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.PsiElementProcessor;

import java.util.Arrays;

public final class NavigationUtil {
  private NavigationUtil() {
  }

  /** Opens the element's file in an editor (the host has no editor windows: FileEditorManager opens none). */
  public static void activateFileWithPsiElement(PsiElement element) {
    com.intellij.psi.PsiFile file = element == null ? null : element.getContainingFile();
    if (file != null && file.getVirtualFile() != null) {
      com.intellij.openapi.fileEditor.FileEditorManager.getInstance(element.getProject()).openFile(file.getVirtualFile(), true);
    }
  }

  /** Opens the element's file in a text editor with the caret at the element. */
  public static void openFileWithPsiElement(PsiElement element, boolean searchForOpen, boolean requestFocus) {
    // searchForOpen is ignored here; the platform uses it to choose the editor window.
    com.intellij.psi.PsiFile file = element.getContainingFile();
    if (file != null && file.getVirtualFile() != null) {
      com.intellij.openapi.fileEditor.FileEditorManager.getInstance(element.getProject())
        .openTextEditor(new com.intellij.openapi.fileEditor.OpenFileDescriptor(element.getProject(), file.getVirtualFile(), element.getTextOffset()), requestFocus);
    }
  }

  /** Closes the popup when the indexes are not ready, as its targets may be stale (the host tells of no later change). */
  public static void hidePopupIfDumbModeStarts(JBPopup popup, Project project) {
    if (DumbService.isDumb(project)) popup.cancel();
  }

  /** A popup listing the elements; choosing one navigates to it. */
  public static JBPopup getPsiElementPopup(PsiElement[] elements, String title) {
    return getPsiElementPopup(elements, new DefaultPsiElementCellRenderer(), title, element -> {
      if (element instanceof com.intellij.pom.Navigatable navigatable) navigatable.navigate(true);
      return true;
    });
  }

  /** A popup listing the elements; choosing one hands it to the processor. */
  public static <T extends PsiElement> JBPopup getPsiElementPopup(T[] elements, DefaultPsiElementCellRenderer renderer, String title,
                                                                 PsiElementProcessor<? super T> processor) {
    return new PopupChooserBuilder<T>(Arrays.asList(elements), renderer::getElementText)
      .setTitle(title)
      .setItemChosenCallback(processor::execute)
      .createPopup();
  }
}
