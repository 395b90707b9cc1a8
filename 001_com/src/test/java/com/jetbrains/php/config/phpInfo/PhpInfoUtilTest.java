package com.jetbrains.php.config.phpInfo;

import com.intellij.openapi.project.Project;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.run.script.PhpScriptRunConfigurationTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class PhpInfoUtilTest {
  /** The raw phpinfo that the Xdebug install suggestions read runs PHP with the options it is given, as the helper script does. */
  @Test
  void rawPhpInfoRunsWithTheGivenOptions(@TempDir Path folder) throws Exception {
    assumeTrue(PhpScriptRunConfigurationTest.onPath("php"), "php is missing");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    // validating configures the interpreters found on the PATH when there are none
    PhpCommandSettingsBuilder.validate(project, null);
    PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
    String output = PhpInfoUtil.getWholeRawPhpInfo(project, interpreter.getPathToPhpExecutable(), interpreter.getPhpSdkAdditionalData(),
                                                   List.of(new PhpConfigurationOption("memory_limit", "123M")), null, false).getStdout();
    assertTrue(output.contains("memory_limit => 123M => 123M"), output);
  }
}
