/*
 * Checks that a new classic terminal tab puts the folder of the project's PHP interpreter in front
 * of PATH, and leaves PATH as it is when the saved setting turns this off. The helper writes
 * .idea/php.xml before opening the project, so that saved state comes with the project. It then
 * sets a project-level interpreter and makes it the project's choice before creating the tab.
 */
package com.jetbrains.php.terminal;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.terminal.fus.PhpPathCustomizerSettingsCollector;
import org.jetbrains.plugins.terminal.TerminalEngine;
import org.jetbrains.plugins.terminal.TerminalToolWindowManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpLocalTerminalCustomizerTest {
  private static String pathOfNewTab(Path folder, String savedSettings) throws Exception {
    Files.createDirectories(folder.resolve(".idea"));
    // savedSettings goes inside the project element; an empty string leaves a file with no
    // components, so the customizer keeps its default.
    Files.writeString(folder.resolve(".idea/php.xml"), "<project version=\"4\">" + savedSettings + "</project>");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    // the project's PHP is a local interpreter in /opt/php8/bin
    PhpInterpreter interpreter = new PhpInterpreter();
    interpreter.setName("PHP 8");
    interpreter.setHomePath("/opt/php8/bin/php");
    interpreter.setIsProjectLevel(true);
    PhpInterpretersManagerImpl.getInstance(project).setInterpreters(List.of(interpreter));
    // The project's interpreter is chosen by name, so this must equal the name set above.
    PhpProjectConfigurationFacade.getInstance(project).getProjectConfiguration().setInterpreterName("PHP 8");
    // Returns the PATH of the new tab's environment, which the tests compare against the folder of
    // the home path plus the inherited PATH.
    return TerminalToolWindowManager.getInstance(project).createNewTab(TerminalEngine.CLASSIC, null, null).environment.get("PATH");
  }

  /**
   * Taken as the last entry of the open projects array, which the second test expects to be the
   * project that pathOfNewTab just opened.
   */
  private static Project lastOpened() {
    Project[] projects = ProjectManager.getInstance().getOpenProjects();
    return projects[projects.length - 1];
  }

  @Test
  void newTerminalFindsTheProjectsPhpFirst(@TempDir Path folder) throws Exception {
    // For example, with PATH set to /usr/bin on Unix the tab gets /opt/php8/bin:/usr/bin, the
    // folder of /opt/php8/bin/php joined by the path separator.
    assertEquals("/opt/php8/bin" + File.pathSeparator + System.getenv("PATH"), pathOfNewTab(folder, ""));
  }

  @Test
  void pathStaysWhenTurnedOff(@TempDir Path folder) throws Exception {
    assertEquals(System.getenv("PATH"), pathOfNewTab(folder, "<component name=\"PhpTerminalSettingsCustomizer\">" +
                                                             "<option name=\"myIsInterpreterAdded\" value=\"false\"/></component>"));
    // the project-state statistics report the setting
    assertEquals(List.of(false), new PhpPathCustomizerSettingsCollector().getMetrics(lastOpened(), null).stream()
      .map(MetricEvent::getData).toList());
  }
}
