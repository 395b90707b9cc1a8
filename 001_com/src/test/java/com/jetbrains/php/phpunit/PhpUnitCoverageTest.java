/*
 * Checks PHPUnit code coverage in three ways: an in-process run with the coverage executor, the
 * host's coverage command, and loading a file that is not a Clover report. The in-process test
 * first runs the configuration once through PhpUnitRunConfigurationTest.run and then starts
 * PhpUnitCoverageProgramRunner. It then reads per-line hits for src/Calc.php from
 * CoverageDataManager. The command test runs twice in one folder, first with a coverage filter and
 * then without. The last test needs neither php nor a project.
 */
package com.jetbrains.php.phpunit;

import com.intellij.coverage.CoverageDataManager;
import com.intellij.coverage.CoverageExecutor;
import com.intellij.coverage.FailedCoverageLoadingResult;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.openapi.project.Project;
import com.intellij.rt.coverage.data.LineData;
import com.jetbrains.php.HostCommand;
import com.jetbrains.php.phpunit.coverage.PhpUnitCoverageProgramRunner;
import com.jetbrains.php.phpunit.coverage.PhpUnitCoverageRunner;
import com.jetbrains.php.run.script.PhpScriptRunConfigurationTest;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class PhpUnitCoverageTest {
  @Test
  void runWithCoverageGivesTheLinesTheTestsRan(@TempDir Path folder) throws Exception {
    Project project = PhpUnitRunConfigurationTest.openProject(folder);
    Files.createDirectories(folder.resolve("src"));
    Files.writeString(folder.resolve("src/Calc.php"), """
      <?php
      class Calc {
          public function add(int $a, int $b): int {
              return $a + $b;
          }
          public function sub(int $a, int $b): int {
              return $a - $b;
          }
      }
      """);
    // No tests directory is created here, so this write relies on the folder existing after
    // openProject.
    Files.writeString(folder.resolve("tests/CalcTest.php"), """
      <?php
      require_once __DIR__ . '/../src/Calc.php';
      class CalcTest extends PHPUnit\\Framework\\TestCase {
          public function testAdd(): void { $this->assertSame(3, (new Calc())->add(1, 2)); }
      }
      """);
    PhpUnitLocalRunConfiguration configuration = (PhpUnitLocalRunConfiguration)PhpUnitLocalRunConfigurationType.getInstance()
      .getConfigurationFactories()[0].createTemplateConfiguration(project);
    // The configuration is read from a hand-built element: scope Directory runs every test under
    // tests, and the options pass --coverage-filter so PHPUnit measures the lines under src.
    configuration.readExternal(new Element("configuration").addContent(
      new Element("TestRunner").setAttribute("scope", "Directory").setAttribute("directory", folder.resolve("tests").toString())
        .setAttribute("options", "--coverage-filter " + folder.resolve("src"))));
    // the first run detects PHPUnit's version (on the event thread, as the Run action does)
    PhpUnitRunConfigurationTest.run(configuration);

    PhpUnitCoverageProgramRunner runner = new PhpUnitCoverageProgramRunner();
    assertTrue(runner.canRun(CoverageExecutor.EXECUTOR_ID, configuration));
    // The runner is checked and executed directly with a coverage environment, not through the Run
    // action.
    runner.execute(new ExecutionEnvironment(new CoverageExecutor(), runner, configuration, project));
    // The process handler comes from the run content currently selected; waitFor returns false
    // after 60 seconds, which fails the test.
    assertTrue(RunContentManager.getInstance(project).getSelectedContent().getProcessHandler().waitFor(60_000));
    // Coverage is keyed by the file's real path, so toRealPath resolves links, such as a temporary
    // folder reached through a symlink.
    LineData[] lines = CoverageDataManager.getInstance(project).coverageGathered(configuration).getCoverageData()
      .getClassData(folder.resolve("src/Calc.php").toRealPath().toString()).getLines();
    // The lines array can hold null slots, and these are dropped before the lines are split into
    // hit and unhit ones.
    List<Integer> run = Arrays.stream(lines).filter(Objects::nonNull).filter(line -> line.getHits() > 0).map(LineData::getLineNumber).toList();
    List<Integer> notRun = Arrays.stream(lines).filter(Objects::nonNull).filter(line -> line.getHits() == 0).map(LineData::getLineNumber).toList();
    assertTrue(run.contains(4) && !run.contains(7) && notRun.contains(7), run + " " + notRun);
  }

  /** The host's coverage command gives only what its own run wrote: run with no filter, PHPUnit writes no coverage, and the
   * command says so rather than printing the numbers of the run before. */
  @Test
  void coverageCommandPrintsOnlyTheCoverageItsRunWrote(@TempDir Path folder) throws Exception {
    assumeTrue(PhpScriptRunConfigurationTest.onPath("php") && PhpScriptRunConfigurationTest.onPath("phpunit"), "php or phpunit is missing");
    Files.createDirectories(folder.resolve(".idea"));
    // The PHPUnit settings load as a phar the phpunit that the shell's command -v finds; readLine
    // takes the first line of that output.
    Files.writeString(folder.resolve(".idea/php.xml"), "<project version=\"4\"><component name=\"PhpUnit\"><phpunit_settings>" +
      "<PhpUnitSettings load_method=\"PHPUNIT_PHAR\" phpunit_phar_path=\"" +
      new ProcessBuilder("sh", "-c", "command -v phpunit").start().inputReader().readLine() + "\"/></phpunit_settings></component></project>");
    Files.createDirectories(folder.resolve("src"));
    Files.writeString(folder.resolve("src/Calc.php"), "<?php\nfunction add(int $a, int $b): int {\n  return $a + $b;\n}\n");
    Files.createDirectories(folder.resolve("tests"));
    Files.writeString(folder.resolve("tests/CalcTest.php"), """
      <?php
      require_once __DIR__ . '/../src/Calc.php';
      class CalcTest extends PHPUnit\\Framework\\TestCase {
          public function testAdd(): void { $this->assertSame(3, add(1, 2)); }
      }
      """);
    // With the filter, the report is expected to show src/Calc.php as 1 of 1 lines covered.
    assertTrue(HostCommand.lines("coverage", folder.toString(), "tests", "--coverage-filter", folder.resolve("src").toString())
                 .contains("src/Calc.php: 1 of 1 lines covered"));
    // The second run in the same folder has no filter. Its last two lines must be the test summary
    // and the no-data message, so a report left by the first run must not be printed again.
    List<String> lines = HostCommand.lines("coverage", folder.toString(), "tests");
    assertEquals(List.of("1 tests, 0 failed, 0 ignored", "no coverage data"), lines.subList(lines.size() - 2, lines.size()));
  }

  @Test
  void aFileThatIsNoCloverReportIsRefused(@TempDir Path folder) throws Exception {
    // A well-formed XML file whose root is a PHPUnit element, not a Clover report.
    Path report = Files.writeString(folder.resolve("report.xml"), "<phpunit><testsuite/></phpunit>");
    PhpUnitCoverageRunner runner = new PhpUnitCoverageRunner();
    // No project is given and the error callback ignores its messages; the result must be a
    // failure object rather than a thrown exception.
    assertInstanceOf(FailedCoverageLoadingResult.class, runner.loadCoverageData(report.toFile(), null, (message, cause) -> {}));
  }
}
