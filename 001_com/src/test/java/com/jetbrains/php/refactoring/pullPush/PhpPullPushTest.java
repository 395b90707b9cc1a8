/*
 * Checks the pull-up and push-down refactorings on one PHP file that holds a class A and its
 * subclass B. The first two tests go through the command entry point with a command name, the file
 * and the offset of the method f, then read the rewritten file back. The third starts the
 * application, finds both classes in the PSI and runs the pull-up processor itself, then compares
 * the open document's text with the input.
 */
package com.jetbrains.php.refactoring.pullPush;

import com.intellij.idea.Main;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.pullPush.pullUp.PhpPullUpProcessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpPullPushTest {
  /**
   * Writes the code to a.php, runs the command at the first "f()" and expects exit code 0. In the
   * push-down input the offset is 36: six characters for the opening line, ten for "class A {"
   * with its newline and twenty for the indentation and "public function ", which lands on the
   * name f.
   */
  private static String run(Path folder, String command, String code) throws Exception {
    Path file = Files.writeString(folder.resolve("a.php"), code);
    assertEquals(0, Main.INSTANCE.run(List.of(command, file.toString(), String.valueOf(code.indexOf("f()")))));
    return Files.readString(file);
  }

  @Test
  void methodPushedDownGoesToTheSubclass(@TempDir Path folder) throws Exception {
    String result = run(folder, "pushDown", "<?php\nclass A {\n    public function f() { return 1; }\n}\nclass B extends A {\n}\n");
    // The pattern expects class A to be left with empty braces, and the method's one-line body to
    // be laid out on its own line inside B, indented eight spaces.
    assertTrue(result.matches("(?s).*class A \\{\\s*}.*class B extends A \\{\\n    public function f\\(\\) \\{\\n        return 1;\\n    }\\s*}\\s*"), result);
  }

  @Test
  void methodPulledUpGoesToTheSuperclass(@TempDir Path folder) throws Exception {
    String result = run(folder, "pullUp", "<?php\nclass A {\n}\nclass B extends A {\n    public function f() { return 1; }\n}\n");
    assertTrue(result.matches("(?s).*class A \\{\\n    public function f\\(\\) \\{\\n        return 1;\\n    }\\s*}.*class B extends A \\{\\s*}\\s*"), result);
  }

  @Test
  void methodUsingAMemberThatStaysIsNotPulledUp(@TempDir Path folder) throws Exception {
    String code = "<?php\nclass A {\n}\nclass B extends A {\n    public function f() { return $this->g(); }\n    private function g() { return 1; }\n}\n";
    Path file = Files.writeString(folder.resolve("a.php"), code);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PhpFile psi = (PhpFile)PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(file.toString()));
    PhpClass a = PhpPsiUtil.findClass(psi, aClass -> "A".equals(aClass.getName()));
    PhpClass b = PhpPsiUtil.findClass(psi, aClass -> "B".equals(aClass.getName()));
    // Only f is chosen to move, while the private g it calls stays in B, so the pull-up must leave
    // the document exactly as written.
    new PhpPullUpProcessor(project, b, a, false, List.of(new PhpMemberInfo(b.findOwnMethodByName("f")))).run();
    assertEquals(code, PsiDocumentManager.getInstance(project).getDocument(psi).getText());
  }
}
