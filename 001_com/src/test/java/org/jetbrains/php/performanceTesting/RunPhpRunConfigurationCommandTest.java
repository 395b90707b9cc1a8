/*
 * Runs a PHP script run configuration by its name through RunPhpRunConfigurationCommand and checks
 * what the script printed. The test also checks that a name no configuration has is refused. It is
 * skipped when no php executable is on the path.
 */
package org.jetbrains.php.performanceTesting;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.playback.PlaybackContext;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.run.script.PhpScriptRunConfiguration;
import com.jetbrains.php.run.script.PhpScriptRunConfigurationType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static com.jetbrains.php.run.script.PhpScriptRunConfigurationTest.onPath;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

public class RunPhpRunConfigurationCommandTest {
  @Test
  void runsTheProjectsConfigurationOfTheNameGiven(@TempDir Path folder) throws Exception {
    // An assumption, so a machine without php skips the test rather than failing it.
    assumeTrue(onPath("php"), "php is not installed");
    // The script prints "Hello from " followed by $argv[0].
    Path script = Files.writeString(folder.resolve("hello.php"), "<?php echo 'Hello from ', $argv[0], \"\\n\";\n");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    RunManager runManager = RunManager.getInstance(project);
    RunnerAndConfigurationSettings settings =
      runManager.createConfiguration("hello", PhpScriptRunConfigurationType.getInstance().getFactory());
    ((PhpScriptRunConfiguration)settings.getConfiguration()).getSettings().setPath(script.toString());
    runManager.addConfiguration(settings);

    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Captures standard output in memory; autoflush is on so each println reaches the buffer at
    // once.
    System.setOut(new PrintStream(printed, true));
    try {
      new RunPhpRunConfigurationCommand("%runPhpRunConfiguration hello", 1).execute(new PlaybackContext(project));
    }
    finally {
      // Restored in finally, so a failing execute does not leave System.out redirected for other
      // tests.
      System.setOut(out);
    }
    // Expects $argv[0] to be the script path set on the configuration; the captured text is the
    // failure message.
    assertTrue(printed.toString().contains("Hello from " + script), printed.toString());
    // a name no configuration has is refused
    assertThrows(IllegalArgumentException.class,
                 () -> new RunPhpRunConfigurationCommand("%runPhpRunConfiguration other", 2).execute(new PlaybackContext(project)));
  }
}
