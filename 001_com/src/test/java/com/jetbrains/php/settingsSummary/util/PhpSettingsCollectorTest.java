/*
 * Starts the application, opens a project in a temporary folder and adds a PHP script run
 * configuration with a file path and script parameters. It then has PhpSettingsCollector write the
 * interpreter summary and the run configuration summary into one StringBuilder. The two collector
 * calls share that builder in order, so the expected text is the interpreter block followed by the
 * run configuration block.
 */
package com.jetbrains.php.settingsSummary.util;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.openapi.project.Project;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.run.script.PhpScriptRunConfiguration;
import com.jetbrains.php.run.script.PhpScriptRunConfigurationType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpSettingsCollectorTest {
  @Test
  void summaryOfTheInterpreterAndTheSelectedRunConfiguration(@TempDir Path folder) throws Exception {
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    RunManager runManager = RunManager.getInstance(project);
    RunnerAndConfigurationSettings settings = runManager.createConfiguration("hello", PhpScriptRunConfigurationType.getInstance().getFactory());
    PhpScriptRunConfiguration configuration = (PhpScriptRunConfiguration)settings.getConfiguration();
    configuration.getSettings().setPath("/app/hello.php");
    configuration.getSettings().setScriptParameters("--verbose");
    runManager.addConfiguration(settings);
    // Added and then selected, so the summary reports this configuration. Interpreter options and
    // the working directory are never set here, which is why they print as null.
    runManager.setSelectedConfiguration(settings);

    StringBuilder output = new StringBuilder();
    // Both collectors append to the same builder, interpreter first, so swapping these two calls
    // would swap the two blocks in the expected text.
    PhpSettingsCollector.collectCurrentPHPInterpreter(project, output);
    PhpSettingsCollector.collectCurrentRunConfiguration(project, output);
    // no interpreter: the header only; the type's name is a message of the plug-in's packed bundle, read as its key
    assertEquals("""
                   =====PHP INTERPRETER=====
                   =====RUN CONFIGURATION=====
                   Configuration name : hello
                   Configuration type : !php.script.run.configuration.name!
                   File path : "/app/hello.php"
                   Script arguments : --verbose
                   Interpreter options : null
                   Working directory : "null"
                   """, output.toString());
  }
}
