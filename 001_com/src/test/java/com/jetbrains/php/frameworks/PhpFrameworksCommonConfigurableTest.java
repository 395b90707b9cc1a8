/*
 * Opens a project in a temporary folder and finds the common PHP frameworks settings page among
 * the project's configurable groups. It then checks that the page holds one section per framework
 * plug-in, in a fixed order. After the page's component is built and reset is called, it also
 * checks that no section is in use and that the page reports no changes.
 */
package com.jetbrains.php.frameworks;

import com.intellij.ide.actions.ShowSettingsUtilImpl;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableGroup;
import com.intellij.openapi.project.Project;
import com.intellij.testFramework.PluginTestUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class PhpFrameworksCommonConfigurableTest {
  @Test
  void frameworksPageHasASectionPerFrameworkPlugin(@TempDir Path folder) throws Exception {
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    // Walks every configurable of every group and keeps the first that is a
    // PhpFrameworksCommonConfigurable; orElseThrow fails the test when no such page is registered.
    PhpFrameworksCommonConfigurable page = Arrays.stream(ShowSettingsUtilImpl.getConfigurableGroups(project, true))
      .flatMap(group -> group.configurables().stream())
      .filter(PhpFrameworksCommonConfigurable.class::isInstance).map(PhpFrameworksCommonConfigurable.class::cast)
      .findFirst().orElseThrow();

    // Each section is cast to PhpFrameworkConfigurable, so a section of any other type would fail
    // here with a ClassCastException; the expected order is Symfony first, then Laravel.
    List<String> ids = page.getConfigurables().stream().map(c -> ((PhpFrameworkConfigurable)c).getId()).toList();
    assertEquals(List.of("php.symfony.configurable", "php.laravel.configurable"), ids);
    // The page's UI is built before reset and isModified are called on it, the same order a
    // settings dialog uses.
    assertNotNull(page.createComponent());
    page.reset();
    // neither framework's plug-in is loaded here: the sections are not in use and nothing is changed
    for (Configurable configurable : page.getConfigurables()) assertFalse(((PhpFrameworkConfigurable)configurable).isBeingUsed());
    assertFalse(page.isModified());
  }
}
