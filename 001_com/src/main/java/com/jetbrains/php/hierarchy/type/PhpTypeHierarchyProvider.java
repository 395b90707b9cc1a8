/*
 * Picks the PHP class to show in the type hierarchy and opens the matching view. With an editor, a
 * referenced or named PhpClass at the caret wins, otherwise the enclosing class at the caret
 * offset is used. Without an editor, only a PhpClass PSI element from the context counts.
 */
package com.jetbrains.php.hierarchy.type;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.ide.hierarchy.HierarchyBrowser;
import com.intellij.ide.hierarchy.HierarchyProvider;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

public final class PhpTypeHierarchyProvider implements HierarchyProvider {
  @Override
  public PsiElement getTarget(@NotNull DataContext dataContext) {
    final Project project = CommonDataKeys.PROJECT.getData(dataContext);
    // Without a project no PSI file can be resolved, so no target is offered.
    if (project == null) {
      return null;
    }

    final Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
    if (editor != null) {
      final PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
      if (file == null) return null;

      final PsiElement targetElement = TargetElementUtil.findTargetElement(editor,
        TargetElementUtil.REFERENCED_ELEMENT_ACCEPTED | TargetElementUtil.ELEMENT_NAME_ACCEPTED);
      if (targetElement instanceof PhpClass) {
        return targetElement;
      }

      // Fallback when the caret is inside a class body rather than on a class name or reference;
      // the false argument asks for a non-strict match at the offset.
      final int offset = editor.getCaretModel().getOffset();
      return PsiTreeUtil.findElementOfClassAtOffset(file, offset, PhpClass.class, false);
    }
    else {
      final PsiElement element = CommonDataKeys.PSI_ELEMENT.getData(dataContext);
      return element instanceof PhpClass ? (PhpClass)element : null;
    }
  }

  @Override
  public @NotNull HierarchyBrowser createHierarchyBrowser(@NotNull PsiElement target) {
    return new PhpTypeHierarchyBrowser(target.getProject(), target);
  }

  @Override
  public void browserActivated(@NotNull HierarchyBrowser hierarchyBrowser) {
    final PhpTypeHierarchyBrowser browser = (PhpTypeHierarchyBrowser) hierarchyBrowser;
    // Interfaces open on the subtypes view, since other types are listed under them rather than
    // above; classes open on the full type hierarchy.
    final String typeName = browser.isInterface() ? PhpSubtypesHierarchyTreeStructure.getType() : PhpTypeHierarchyTreeStructure.getType();
    browser.changeView(typeName);
  }
}
