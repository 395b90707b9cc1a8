/*
 * Runs a real PHP script through a script run configuration and checks the whole path from
 * settings to console. The parameters string is split into arguments, the process exits cleanly,
 * and the name is suggested from the script. The console's registered filters turn file:line
 * locations into links, including one at the end of a very long line. The configuration check also
 * rejects a missing script or no script at all, and the helper onPath decides whether a program is
 * available so the first test can be skipped.
 */
package com.jetbrains.php.run.script;

import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import com.intellij.testFramework.PluginTestUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

public class PhpScriptRunConfigurationTest {
  /**
   * Looks for an executable file with exactly this name in each PATH directory in turn. The first
   * match returns true; if none matches, the result is false.
   */
  public static boolean onPath(String program) {
    for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
      if (new File(dir, program).canExecute()) return true;
    }
    return false;
  }

  @Test
  void scriptRunsWithTheInterpreterFoundAndItsArgumentsSplit(@TempDir Path folder) throws Exception {
    // Without php on the PATH the test is skipped rather than failed.
    assumeTrue(onPath("php"), "php is not installed");
    // The script prints its argument count and arguments joined with "|", raises a warning on its
    // third line, then prints a line of 1200 x's ending in its own path and ":2".
    Path script = Files.writeString(folder.resolve("hello.php"), """
      <?php
      echo count($argv) - 1, " args: ", implode("|", array_slice($argv, 1)), "\\n";
      trigger_error("boom", E_USER_WARNING);
      echo str_repeat("x", 1200), " ", __FILE__, ":2\\n";
      """);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PhpScriptRunConfiguration configuration =
      (PhpScriptRunConfiguration)PhpScriptRunConfigurationType.getInstance().getFactory().createTemplateConfiguration(project);
    configuration.getSettings().setPath(script.toString());
    // Quoting keeps "two words" as one argument, so the script sees two arguments and prints "2
    // args: two words|three".
    configuration.getSettings().setScriptParameters("\"two words\" three");
    // checking the configuration configures the PHP interpreters found on the PATH when there are none
    configuration.checkConfiguration();

    Executor executor = DefaultRunExecutor.getRunExecutorInstance();
    PhpScriptDebugRunner runner = new PhpScriptDebugRunner();
    // getState builds the command line from the settings; execute starts the process and attaches
    // a console to it.
    RunProfileState state = configuration.getState(executor, new ExecutionEnvironment(executor, runner, configuration, project));
    ExecutionResult result = state.execute(executor, runner);
    ProcessHandler handler = result.getProcessHandler();
    // Output reaches the console only after startNotify. waitFor then allows up to 30 s for php to
    // exit.
    handler.startNotify();
    assertTrue(handler.waitFor(30_000));
    assertEquals(0, handler.getExitCode());
    assertTrue(((ConsoleViewImpl)result.getExecutionConsole()).getText().contains("2 args: two words|three"),
               ((ConsoleViewImpl)result.getExecutionConsole()).getText());
    // The name is suggested from the script file's name alone, without its folder.
    assertEquals("hello.php", configuration.suggestedName());
    // the warning PHP prints links to the script's line (the registered PHP console filters)
    assertTrue(((ConsoleViewImpl)result.getExecutionConsole()).getHyperlinks().stream()
                 .anyMatch(item -> item.getHyperlinkInfo() instanceof OpenFileHyperlinkInfo link &&
                                   link.getVirtualFile().getName().equals("hello.php") && link.getLine() == 2),
               ((ConsoleViewImpl)result.getExecutionConsole()).getText());
    // a location at the end of a line over 1000 characters is linked where it stands, by each filter that links it
    String text = ((ConsoleViewImpl)result.getExecutionConsole()).getText();
    // The long line is found by its first run of x's, and only links starting between there and
    // the line's newline are kept.
    int longLine = text.indexOf("xxx");
    List<Filter.ResultItem> longLineLinks = ((ConsoleViewImpl)result.getExecutionConsole()).getHyperlinks().stream()
      .filter(item -> item.getHighlightStartOffset() >= longLine && item.getHighlightStartOffset() < text.indexOf('\n', longLine)).toList();
    assertFalse(longLineLinks.isEmpty(), text);
    // Every link on that line must cover exactly the script path plus ":2", not a fragment of the
    // x's or a shifted range.
    assertTrue(longLineLinks.stream().allMatch(item -> text.substring(item.getHighlightStartOffset(), item.getHighlightEndOffset())
      .equals(script + ":2")), text);

    // a script that is not there is refused before anything runs
    configuration.getSettings().setPath(folder.resolve("missing.php").toString());
    // Pointing the same configuration at a file that does not exist makes the check throw, so
    // nothing would be run.
    assertThrows(RuntimeConfigurationError.class, configuration::checkConfiguration);
  }

  /** A configuration that names no script is refused, also before the project has an interpreter. */
  @Test
  void aConfigurationWithoutAScriptIsRefused(@TempDir Path folder) throws Exception {
    // No path and no interpreter are set up here, so the check alone must refuse the
    // configuration.
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PhpScriptRunConfiguration configuration =
      (PhpScriptRunConfiguration)PhpScriptRunConfigurationType.getInstance().getFactory().createTemplateConfiguration(project);
    assertThrows(RuntimeConfigurationError.class, configuration::checkConfiguration);
  }
}
