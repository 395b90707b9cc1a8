/*
 * Plugs PHP into test creation: it is available for a PHP file whose class, as found by
 * PhpPsiUtil.findClass with an always-true condition, is not a test class. It creates the test
 * through PhpNewTestAction in the file's directory.
 */
package com.jetbrains.php.phpunit.codeGeneration;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiFile;
import com.intellij.testIntegration.TestCreator;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import org.jetbrains.annotations.Nullable;

public final class PhpTestCreator implements TestCreator {
  @Override
  public boolean isAvailable(final Project project, final Editor editor, final PsiFile currentFile) {
    if (currentFile instanceof PhpFile) {
      PhpClass phpClass = findClass(currentFile);
      return phpClass != null;
    }
    return false;
  }

  /**
   * Returns null for a non-PHP file, a PHP file with no class, or a file whose found class is a
   * test class.
   */
  public static @Nullable PhpClass findClass(@Nullable PsiFile file) {
    if (file instanceof PhpFile) {
      final PhpClass phpClass = PhpPsiUtil.findClass((PhpFile)file, Conditions.alwaysTrue());
      // check if isn't test file
      if (phpClass != null && !PhpUnitUtil.isTestClass(phpClass)) {
        return phpClass;
      }
    }
    return null;
  }

  @Override
  public void createTest(final Project project, final Editor editor, final PsiFile file) {
    PhpNewTestAction action = new PhpNewTestAction();
    // The editor is forwarded so the caret position can set the dialog's target element.
    action.invoke(project, file.getParent(), file, null, editor);
  }
}
