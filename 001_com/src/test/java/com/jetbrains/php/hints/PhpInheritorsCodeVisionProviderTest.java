/*
 * Writes a three-class PHP hierarchy, opens it as a project and asks the registered inheritors
 * code-vision provider for its counts. A class counts the classes that extend it, directly or
 * further down the chain. A method counts the methods that override it, and a method nothing
 * overrides gets no vision info at all.
 */
package com.jetbrains.php.hints;

import com.intellij.codeInsight.hints.codeVision.CodeVisionProviderBase;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class PhpInheritorsCodeVisionProviderTest {
  @Test
  void classesAndMembersShowHowManyInheritOrOverrideThem(@TempDir Path folder) throws Exception {
    // Square extends Base directly and Cube extends it through Square; Square overrides area but
    // not name, and Cube overrides nothing.
    Files.writeString(folder.resolve("shapes.php"), """
      <?php
      class Base { function area() {} function name() {} }
      class Square extends Base { function area() {} }
      class Cube extends Square {}
      """);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    // Picks the inheritors provider out of all daemon-bound code vision providers by its type;
    // orElseThrow fails the test if it is not registered.
    CodeVisionProviderBase provider = ExtensionPointName.<CodeVisionProviderBase>create("com.intellij.codeInsight.daemonBoundCodeVisionProvider")
      .getExtensionList().stream().filter(PhpInheritorsCodeVisionProvider.class::isInstance).findFirst().orElseThrow();
    PhpClass base = PhpIndex.getInstance(project).getClassesByFQN("\\Base").iterator().next();
    PsiFile file = base.getContainingFile();

    // Two, Square and Cube, so a subclass reached through another subclass is counted as well.
    assertEquals(2, provider.getVisionInfo(base, file).getCount());
    // One: only Square declares its own area, while Cube inherits it without overriding.
    assertEquals(1, provider.getVisionInfo(base.findOwnMethodByName("area"), file).getCount());
    // a member nothing overrides gets no hint
    assertNull(provider.getVisionInfo(base.findOwnMethodByName("name"), file));
  }
}
