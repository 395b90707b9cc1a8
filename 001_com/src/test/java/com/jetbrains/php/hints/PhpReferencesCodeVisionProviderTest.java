/*
 * Writes a class and a script that uses it into a temporary project and opens it. It then checks
 * the counts the references code-vision provider gives for the class and for its methods, one per
 * usage found in the project's files.
 */
package com.jetbrains.php.hints;

import com.intellij.codeInsight.hints.codeVision.CodeVisionProviderBase;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpReferencesCodeVisionProviderTest {
  @Test
  void declarationsShowHowOftenTheProjectUsesThem(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("greeter.php"), """
      <?php
      class Greeter {
          public function hello() {}
          private function unused() {}
      }
      """);
    // The class is named once, in new Greeter(), and hello is called twice; unused is never called
    // anywhere.
    Files.writeString(folder.resolve("main.php"), """
      <?php
      $g = new Greeter();
      $g->hello();
      $g->hello();
      """);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    // Found among the daemon-bound code vision providers by its type; the test fails if none of
    // that type is registered.
    CodeVisionProviderBase provider = ExtensionPointName.<CodeVisionProviderBase>create("com.intellij.codeInsight.daemonBoundCodeVisionProvider")
      .getExtensionList().stream().filter(PhpReferencesCodeVisionProvider.class::isInstance).findFirst().orElseThrow();
    PhpClass greeter = PhpIndex.getInstance(project).getClassesByFQN("\\Greeter").iterator().next();
    PsiFile file = greeter.getContainingFile();

    // One: the single new Greeter() in main.php.
    assertEquals(1, provider.getVisionInfo(greeter, file).getCount());
    Method hello = greeter.findOwnMethodByName("hello");
    // Two: each of the two $g->hello() calls counts separately.
    assertEquals(2, provider.getVisionInfo(hello, file).getCount());
    // a private member is searched for in its class only
    assertEquals(0, provider.getVisionInfo(greeter.findOwnMethodByName("unused"), file).getCount());
  }
}
