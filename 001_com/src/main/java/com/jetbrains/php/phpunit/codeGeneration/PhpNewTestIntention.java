/*
 * Offers an intention on the name of a non-test PHP class, or on the name of one of its own
 * methods, that opens the PhpNewTestAction dialog flow in the directory of the current file.
 */
package com.jetbrains.php.phpunit.codeGeneration;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpNewTestIntention extends PsiElementBaseIntentionAction {
  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final PsiFile psiFile = element.getContainingFile();
    final PsiDirectory baseDir = psiFile != null ? psiFile.getParent() : null;
    // Without a containing file or a parent directory, there is nowhere to create the test, so
    // nothing happens.
    if (psiFile == null || baseDir == null) return;

    PhpNewTestAction action = new PhpNewTestAction();
    // The editor is passed along so the action can find the class or method at the caret as the
    // target.
    action.invoke(project, baseDir, psiFile, null, editor);
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    return isNewTestActionAvailable(element);
  }


  /**
   * Availability is narrow: the element must be the class's name identifier, or the name
   * identifier of a method declared in that class; positions in bodies and classes already
   * recognised as tests are excluded.
   */
  public static boolean isNewTestActionAvailable(@NotNull PsiElement element) {
    if (element.getContainingFile() instanceof PhpFile) {
      final PhpClass phpClass = PhpPsiUtil.getParentOfClass(element, false, PhpClass.class);
      return phpClass != null && !PhpUnitUtil.isTestClass(phpClass) &&
             (element.equals(phpClass.getNameIdentifier()) ||
              ContainerUtil.exists(phpClass.getOwnMethods(), method -> element.equals(method.getNameIdentifier())));
    }

    return false;
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return getNameText();
  }

  @Override
  public @NotNull String getText() {
    return getFamilyName();
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }

  /**
   * This reuses the action's description message, so the family name and the intention text are
   * the same.
   */
  public static @Nls String getNameText() {
    return PhpBundle.message("actions.new.test.class.action.description");
  }
}
