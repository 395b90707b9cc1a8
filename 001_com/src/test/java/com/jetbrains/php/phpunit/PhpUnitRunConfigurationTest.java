/*
 * Runs PHPUnit end to end through run configurations, using the real php and phpunit binaries;
 * assumptions skip the tests when these are missing. openProject writes the CalcTest fixture,
 * opens and trusts the project, and points the PHPUnit settings at the phpunit found on PATH. run
 * builds and executes the state on the event thread, then waits for the process to end, and
 * results maps each non-suite test name to its state. Each test sets a Directory scope by reading
 * an XML element into a template configuration. It then checks the results tree, test locations,
 * rerunning failed tests, stopping at a breakpoint under Xdebug, or the settings validator.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.ide.trustedProjects.TrustedProjects;
import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiManager;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.debug.PhpDebugTest;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpLineBreakpointType;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.phpunit.actions.PhpUnitRerunFailedTestsAction;
import com.jetbrains.php.run.script.PhpScriptRunConfigurationTest;
import com.jetbrains.php.testFramework.run.PhpDefaultTestRunnerSettingsValidator;
import com.jetbrains.php.testFramework.statistics.PhpTestFrameworkCollectorHelper;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class PhpUnitRunConfigurationTest {
  /**
   * The expected results depend on this fixture: testAdd passes because 1 + 2 is 3, testSub fails
   * because 3 - 2 is 1 and not 2, and testLater is skipped.
   */
  static final String TEST = """
    <?php
    use PHPUnit\\Framework\\TestCase;

    class CalcTest extends TestCase {
        public function testAdd(): void { $this->assertSame(3, 1 + 2); }
        public function testSub(): void { $this->assertSame(2, 3 - 2); }
        public function testLater(): void { $this->markTestSkipped('not yet'); }
    }
    """;

  /** A project with the tests folder, the interpreter on the PATH and PHPUnit set to Debian's phpunit. */
  static Project openProject(Path folder) throws Exception {
    // Skips the test instead of failing it when either binary is absent from PATH.
    assumeTrue(PhpScriptRunConfigurationTest.onPath("php") && PhpScriptRunConfigurationTest.onPath("phpunit"), "php or phpunit is missing");
    Files.createDirectories(folder.resolve("tests"));
    Files.writeString(folder.resolve("tests/CalcTest.php"), TEST);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    TrustedProjects.setProjectTrusted(project, true);
    PhpCommandSettingsBuilder.validate(project, null);
    PhpUnitSettings settings = PhpUnitSettingsManager.getInstance(project)
      .getOrCreateByInterpreter(PhpProjectConfigurationFacade.getInstance(project).getInterpreter(), null);
    settings.setLoadMethod(PhpUnitSettings.LoadMethod.PHPUNIT_PHAR);
    // Takes the first line printed by the shell's "command -v phpunit", which is the binary's
    // path; the assumption above has already made sure phpunit is on PATH.
    settings.setPhpUnitPharPath(new ProcessBuilder("sh", "-c", "command -v phpunit").start().inputReader().readLine());
    return project;
  }

  /** The configuration's run, started as the Run action starts it (its state made on the event thread), to its end. */
  static DefaultExecutionResult run(PhpUnitLocalRunConfiguration configuration) throws Exception {
    Executor executor = DefaultRunExecutor.getRunExecutorInstance();
    ExecutionEnvironment environment = new ExecutionEnvironment(executor, new PhpParaTestRunner(), configuration, configuration.getProject());
    // One-element arrays carry the result and any exception out of the lambda, because the lambda
    // can only capture effectively final locals.
    DefaultExecutionResult[] result = new DefaultExecutionResult[1];
    Exception[] failure = new Exception[1];
    SwingUtilities.invokeAndWait(() -> {
      try {
        result[0] = (DefaultExecutionResult)configuration.getState(executor, environment).execute(executor, environment.getRunner());
      }
      catch (Exception e) {
        failure[0] = e;
      }
    });
    // Rethrows on the test thread an exception caught on the event thread, so it fails the test
    // instead of being lost.
    if (failure[0] != null) throw failure[0];
    // startNotify begins reading the process output only after execute has attached the console.
    // waitFor returns false after 60 seconds, which fails the assertion.
    result[0].getProcessHandler().startNotify();
    assertTrue(result[0].getProcessHandler().waitFor(60_000));
    return result[0];
  }

  static Map<String, SMTestProxy.State> results(SMTRunnerConsoleView console) {
    // Collectors.toMap throws on duplicate names, so each test name must be unique across the
    // tree.
    return console.getResultsViewer().getRoot().getAllTests().stream().filter(proxy -> !proxy.isSuite())
      .collect(Collectors.toMap(SMTestProxy::getName, SMTestProxy::getState));
  }

  @Test
  void testsOfADirectoryRunInPhpUnitAndTheirFailedOnesRunAgain(@TempDir Path folder) throws Exception {
    Project project = openProject(folder);
    PhpUnitLocalRunConfiguration configuration = (PhpUnitLocalRunConfiguration)PhpUnitLocalRunConfigurationType.getInstance()
      .getConfigurationFactories()[0].createTemplateConfiguration(project);
    // Sets the configuration's TestRunner to the Directory scope over the tests folder, as a
    // stored configuration would be read.
    configuration.readExternal(new Element("configuration").addContent(
      new Element("TestRunner").setAttribute("scope", "Directory").setAttribute("directory", folder.resolve("tests").toString())));
    // Throws if the configuration is invalid, before any process is started.
    configuration.checkConfiguration();
    // the statistics of configured test frameworks report the project's PHPUnit
    assertEquals(List.of("php.test.framework.configured.test.framework v4"), new PhpTestFrameworkCollectorHelper.ProjectUsageCollector().getMetrics(project)
      .stream().map(MetricEvent::getEventId).toList());

    // Runs the whole tests folder, so all three CalcTest methods report.
    DefaultExecutionResult result = run(configuration);
    SMTRunnerConsoleView console = (SMTRunnerConsoleView)result.getExecutionConsole();
    assertEquals(Map.of("testAdd", SMTestProxy.State.PASSED, "testSub", SMTestProxy.State.FAILED, "testLater", SMTestProxy.State.IGNORED),
                 results(console));
    // The first non-suite defect is testSub, the only failing method in the fixture.
    SMTestProxy failed = console.getResultsViewer().getRoot().getAllTests().stream().filter(SMTestProxy::isDefect)
      .filter(proxy -> !proxy.isSuite()).findFirst().orElseThrow();
    // PHPUnit's message for assertSame(2, 1) in testSub.
    assertEquals("Failed asserting that 1 is identical to 2.", failed.getErrorMessage());
    // the test's location hint leads to its method
    assertEquals("testSub", ((com.jetbrains.php.lang.psi.elements.Method)failed
      .getLocation(project, console.getProperties().getScope()).getPsiElement()).getName());

    // The first restart action is the rerun-failed action; it is invoked with a null event.
    PhpUnitRerunFailedTestsAction rerun = (PhpUnitRerunFailedTestsAction)List.of(result.getRestartActions()).get(0);
    rerun.actionPerformed(null);
    // The rerun opens new run content, which becomes the selected one.
    RunContentDescriptor again = RunContentManager.getInstance(project).getSelectedContent();
    assertTrue(again.getProcessHandler().waitFor(60_000));
    // Only the failed testSub runs again, and it fails again.
    assertEquals(Map.of("testSub", SMTestProxy.State.FAILED), results((SMTRunnerConsoleView)again.getExecutionConsole()));
  }

  /** A failed test method inherited from a parent test class: its location leads to the method. */
  @Test
  void theLocationOfAnInheritedTestLeadsToItsMethod(@TempDir Path folder) throws Exception {
    Files.createDirectories(folder.resolve("tests"));
    Files.writeString(folder.resolve("tests/BaseCase.php"), """
      <?php
      abstract class BaseCase extends PHPUnit\\Framework\\TestCase {
          public function testInherited(): void { $this->assertTrue(false); }
      }
      """);
    // ChildTest loads its parent with require_once, so PHPUnit can run the inherited method when
    // it runs ChildTest.
    Files.writeString(folder.resolve("tests/ChildTest.php"), "<?php\nrequire_once __DIR__ . '/BaseCase.php';\nclass ChildTest extends BaseCase {}\n");
    // openProject also writes CalcTest into the same folder, so the run includes its tests too and
    // the check below looks for testInherited by name.
    Project project = openProject(folder);
    PhpUnitLocalRunConfiguration configuration = (PhpUnitLocalRunConfiguration)PhpUnitLocalRunConfigurationType.getInstance()
      .getConfigurationFactories()[0].createTemplateConfiguration(project);
    configuration.readExternal(new Element("configuration").addContent(
      new Element("TestRunner").setAttribute("scope", "Directory").setAttribute("directory", folder.resolve("tests").toString())));
    SMTRunnerConsoleView console = (SMTRunnerConsoleView)run(configuration).getExecutionConsole();
    SMTestProxy inherited = console.getResultsViewer().getRoot().getAllTests().stream()
      .filter(proxy -> proxy.getName().equals("testInherited")).findFirst().orElseThrow();
    assertTrue(inherited.getLocation(project, console.getProperties().getScope()).getPsiElement() instanceof
                 com.jetbrains.php.lang.psi.elements.Method method && method.getName().equals("testInherited"));
  }

  @Test
  void debuggedTestsStopAtABreakpointInATest(@TempDir Path folder) throws Exception {
    assumeTrue(PhpDebugTest.phpHasXdebug(), "php with Xdebug is not installed");
    Project project = openProject(folder);
    PhpUnitLocalRunConfiguration configuration = (PhpUnitLocalRunConfiguration)PhpUnitLocalRunConfigurationType.getInstance()
      .getConfigurationFactories()[0].createTemplateConfiguration(project);
    configuration.readExternal(new Element("configuration").addContent(
      new Element("TestRunner").setAttribute("scope", "Directory").setAttribute("directory", folder.resolve("tests").toString())));
    run(configuration);
    // A ServerSocket on port 0 gets a free port from the system. Leaving the try block closes the
    // socket, so the port is free when the debugger listens on it.
    try (ServerSocket socket = new ServerSocket(0)) {
      PhpProjectDebugConfiguration.getInstance(project).getState().setXDebugDebugPorts(new ArrayList<>(List.of(socket.getLocalPort())));
    }
    VirtualFile test = LocalFileSystem.getInstance().findFileByPath(folder.resolve("tests/CalcTest.php").toString());
    XDebuggerManager.getInstance(project).getBreakpointManager().addLineBreakpoint(PhpLineBreakpointType.getInstance(), test.getUrl(), 4, null);

    PhpUnitDebugRunner runner = new PhpUnitDebugRunner();
    runner.execute(new ExecutionEnvironment(DefaultDebugExecutor.getDebugExecutorInstance(), runner, configuration, project));
    XDebugSession session = null;
    // Polls every 20 ms, for up to 30 seconds, until some debug session is suspended.
    for (long end = System.currentTimeMillis() + 30000; session == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
      session = Arrays.stream(XDebuggerManager.getInstance(project).getDebugSessions()).filter(XDebugSession::isSuspended).findFirst().orElse(null);
    }
    // The session's position is shown as the file path and the one-based line.
    assertEquals(test.getPath() + ":5", String.valueOf(session.getCurrentPosition()));
    // resumed (the line stops twice: the method is entered on it), the tests run to their end, which ends the session
    for (long end = System.currentTimeMillis() + 30000; !session.isStopped() && System.currentTimeMillis() < end; Thread.sleep(20)) {
      if (session.isSuspended()) session.resume();
    }
    // The session must stop on its own once the tests end, within the 30 seconds.
    assertTrue(session.isStopped());
  }

  /** A validator that does not ask for paths relative to the working folder takes a test file outside it. */
  @Test
  void aTestFileOutsideTheWorkingFolderIsValidWhenPathsNeedNotBeRelative(@TempDir Path folder) throws Exception {
    // The test file lives in tests, outside the work folder that is passed to the validator below.
    Files.createDirectories(folder.resolve("work"));
    Files.createDirectories(folder.resolve("tests"));
    Files.writeString(folder.resolve("tests/CalcTest.php"), TEST);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    LocalFileSystem fileSystem = LocalFileSystem.getInstance();
    PhpDefaultTestRunnerSettingsValidator validator =
      new PhpDefaultTestRunnerSettingsValidator(List.of(PhpFileType.INSTANCE), (file, method) -> true, false, false);
    // A null result means the validator reports no problem with the file.
    assertNull(validator.isFileValid(PsiManager.getInstance(project).findFile(fileSystem.findFileByPath(folder.resolve("tests/CalcTest.php").toString())),
                                     fileSystem.findFileByPath(folder.resolve("work").toString())));
  }
}
