package com.jetbrains.php.refactoring.pullPush;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiManager;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.pullPush.pullUp.PhpPullUpProcessor;
import com.jetbrains.php.refactoring.pullPush.pushDown.PhpPushDownProcessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiFunction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpPullPushTest {
  private static String refactor(Path folder, String code, BiFunction<Project, PhpFile, BaseRefactoringProcessor> processor) throws Exception {
    Path file = Files.writeString(folder.resolve("a.php"), code);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PhpFile psi = (PhpFile)PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(file.toString()));
    processor.apply(project, psi).run();
    return PsiDocumentManager.getInstance(project).getDocument(psi).getText();
  }

  private static PhpClass phpClass(PhpFile file, String name) {
    return PhpPsiUtil.findClass(file, aClass -> name.equals(aClass.getName()));
  }

  private static List<PhpMemberInfo> method(PhpClass phpClass, String name) {
    return List.of(new PhpMemberInfo(phpClass.findOwnMethodByName(name)));
  }

  @Test
  void methodPushedDownGoesToTheSubclass(@TempDir Path folder) throws Exception {
    String code = "<?php\nclass A {\n    public function f() { return 1; }\n}\nclass B extends A {\n}\n";
    String result = refactor(folder, code, (project, file) ->
      new PhpPushDownProcessor(project, phpClass(file, "A"), method(phpClass(file, "A"), "f")));
    assertTrue(result.matches("(?s).*class A \\{\\s*}.*class B extends A \\{\\s*public function f\\(\\) \\{ return 1; }\\s*}\\s*"), result);
  }

  @Test
  void methodPulledUpGoesToTheSuperclass(@TempDir Path folder) throws Exception {
    String code = "<?php\nclass A {\n}\nclass B extends A {\n    public function f() { return 1; }\n}\n";
    String result = refactor(folder, code, (project, file) ->
      new PhpPullUpProcessor(project, phpClass(file, "B"), phpClass(file, "A"), false, method(phpClass(file, "B"), "f")));
    assertTrue(result.matches("(?s).*class A \\{\\s*public function f\\(\\) \\{ return 1; }\\s*}.*class B extends A \\{\\s*}\\s*"), result);
  }

  @Test
  void methodUsingAMemberThatStaysIsNotPulledUp(@TempDir Path folder) throws Exception {
    String code = "<?php\nclass A {\n}\nclass B extends A {\n    public function f() { return $this->g(); }\n    private function g() { return 1; }\n}\n";
    String result = refactor(folder, code, (project, file) ->
      new PhpPullUpProcessor(project, phpClass(file, "B"), phpClass(file, "A"), false, method(phpClass(file, "B"), "f")));
    assertEquals(code, result);
    assertFalse(result.contains("class A {\n    public"));
  }
}
