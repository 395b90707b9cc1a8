/*
 * Runs a composer.json script through a Composer script run configuration and checks its
 * validation and its output. The configuration is refused until a script is named. It produces no
 * execution while the project is untrusted. Once the project is trusted, it runs composer with the
 * script and its command-line parameters, and the console output is read back after the process
 * ends.
 */
package com.jetbrains.php.composer.run;

import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.ide.trustedProjects.TrustedProjects;
import com.intellij.openapi.project.Project;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.run.script.PhpScriptDebugRunner;
import com.jetbrains.php.run.script.PhpScriptRunConfigurationTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class ComposerScriptRunConfigurationTest {
  @Test
  void composerJsonScriptRunsThroughComposerWithItsArguments(@TempDir Path folder) throws Exception {
    // Skips, rather than fails, when no composer executable is on the PATH.
    assumeTrue(PhpScriptRunConfigurationTest.onPath("composer"), "composer is not installed");
    Path composerJson = Files.writeString(folder.resolve("composer.json"), """
      {"name": "acme/hello", "scripts": {"hello": "echo hello from composer"}}
      """);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    // The template configuration starts with no script set, which the first check relies on.
    ComposerScriptRunConfiguration configuration =
      (ComposerScriptRunConfiguration)ComposerScriptRunConfigurationType.getInstance().getFactory().createTemplateConfiguration(project);
    configuration.getSettings().setPathToComposerJson(composerJson.toString());
    // a configuration without a script is refused
    assertThrows(RuntimeConfigurationError.class, configuration::checkConfiguration);
    configuration.getSettings().setScript("hello");
    configuration.getSettings().setCommandLineParameters("world");
    // With the script named, the same check must pass, shown by its not throwing.
    configuration.checkConfiguration();

    Executor executor = DefaultRunExecutor.getRunExecutorInstance();
    ExecutionEnvironment environment = new ExecutionEnvironment(executor, new PhpScriptDebugRunner(), configuration, project);
    // an untrusted project runs none of its scripts
    assertNull(configuration.getState(executor, environment).execute(executor, environment.getRunner()));
    TrustedProjects.setProjectTrusted(project, true);
    // A fresh state is taken after trusting the project, since the earlier one gave no result.
    ExecutionResult result = configuration.getState(executor, environment).execute(executor, environment.getRunner());
    ProcessHandler handler = result.getProcessHandler();
    // startNotify starts the handler's output delivery, which the console text read below depends
    // on.
    handler.startNotify();
    // waitFor returns false if the process is still running after 60 seconds.
    assertTrue(handler.waitFor(60_000));
    assertEquals(0, handler.getExitCode());
    String text = ((ConsoleViewImpl)result.getExecutionConsole()).getText();
    // The parameter is appended to the script's echo command, so echo hello from composer plus
    // world prints hello from composer world.
    assertTrue(text.contains("hello from composer world"), text);
  }
}
