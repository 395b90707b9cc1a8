/*
 * Checks how PhpUnitVersionDetector reads the PHPUnit version. The first test finds phpunit
 * through the shell and runs it with --version directly. It compares the second word of that
 * output with what the detector reports when phpunit runs through the project's interpreter. That
 * test is skipped unless php and phpunit are both on the PATH. The second test feeds fixed texts
 * to parse.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class PhpUnitVersionTest {
  @Test
  void phpUnitVersionIsReadFromTheExecutableRunByTheProjectsInterpreter(@TempDir Path folder) throws Exception {
    // The shell prints phpunit's path only if php is found too, so empty output covers either one
    // missing.
    Process which = new ProcessBuilder("sh", "-c", "command -v php >/dev/null && command -v phpunit").start();
    String executable = new String(which.getInputStream().readAllBytes()).trim();
    assumeTrue(!executable.isEmpty(), "php or phpunit is not installed");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    // The framework type must be registered under its own id as the same instance.
    assertSame(PhpUnitFrameworkType.getInstance(), PhpTestFrameworkType.getTestFrameworkType(PhpUnitFrameworkType.getInstance().getID()));
    // validating configures the interpreters found on the PATH when there are none
    PhpCommandSettingsBuilder.validate(project, null);
    PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
    Process direct = new ProcessBuilder(executable, "--version").start();
    // For output like "PHPUnit 9.6.7 by ...", splitting on spaces gives the version as the second
    // word.
    String expected = new String(direct.getInputStream().readAllBytes()).trim().split(" ")[1];
    PhpUnitVersion version = PhpUnitVersionDetector.getInstance().getVersion(project, interpreter, executable);
    assertEquals(expected, version.getVersion());
  }

  @Test
  void versionOutputWithoutPhpUnitIsRefused() throws ExecutionException {
    // Lines before the PHPUnit line, such as a warning, are skipped; text with no PHPUnit line
    // must throw ExecutionException.
    assertEquals("9.6.7", PhpUnitVersionDetector.getInstance().parse("Warning: xdebug\nPHPUnit 9.6.7 by Sebastian Bergmann").getVersion());
    assertThrows(ExecutionException.class, () -> PhpUnitVersionDetector.getInstance().parse("Could not open input file"));
  }
}
