package com.jetbrains.php.refactoring.safeDelete;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.refactoring.safeDelete.SafeDeleteHandler;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpSafeDeleteTest {
  private static String safeDelete(Path folder, String code, String className) throws Exception {
    Path file = Files.writeString(folder.resolve("a.php"), code);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PhpFile psi = (PhpFile)PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(file.toString()));
    PhpClass phpClass = PhpPsiUtil.findClass(psi, aClass -> className.equals(aClass.getName()));
    SafeDeleteHandler.invoke(project, new PsiElement[]{phpClass}, true);
    return PsiDocumentManager.getInstance(project).getDocument(psi).getText();
  }

  @Test
  void unusedClassGoesWithItsDocComment(@TempDir Path folder) throws Exception {
    String code = "<?php\nclass Used {}\n/** Not used. */\nclass Unused { public function f() {} }\nnew Used();\n";
    assertEquals("<?php\nclass Used {}\n\n\nnew Used();\n", safeDelete(folder, code, "Unused"));
  }

  @Test
  void usedClassStays(@TempDir Path folder) throws Exception {
    String code = "<?php\nclass Used {}\nnew Used();\n";
    assertEquals(code, safeDelete(folder, code, "Used"));
  }
}
