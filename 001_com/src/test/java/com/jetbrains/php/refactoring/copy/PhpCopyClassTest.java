package com.jetbrains.php.refactoring.copy;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpCopyClassTest {
  @Test
  void copiedClassTakesItsNewNameAndNamespaceAndTheOriginalStays(@TempDir Path folder) throws Exception {
    String code = "<?php\nnamespace App;\n\nclass Greeter\n{\n    public function make(): Greeter { return new Greeter(); }\n}\n";
    Path file = Files.writeString(folder.resolve("Greeter.php"), code);
    Files.createDirectories(folder.resolve("src/Models"));
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PhpFile psi = (PhpFile)PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(file.toString()));
    PhpCopyClassHandler.doCopy(project, psi, PhpPsiUtil.findClass(psi, aClass -> true), "Welcomer", "App\\Models",
                               PhpFileCreationInfo.generateConfiguration(project, folder.resolve("src/Models").toString(), "Welcomer.php", false));
    PsiDocumentManager.getInstance(project).commitAllDocuments();
    PhpFile copy = (PhpFile)PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve("src/Models/Welcomer.php").toString()));
    assertEquals(code.replace("namespace App;", "namespace App\\Models;").replace("Greeter", "Welcomer"),
                 PsiDocumentManager.getInstance(project).getDocument(copy).getText());
    assertEquals(code, PsiDocumentManager.getInstance(project).getDocument(psi).getText());
  }
}
