package com.jetbrains.php.phpunit;

import com.intellij.coverage.CoverageDataManager;
import com.intellij.coverage.CoverageExecutor;
import com.intellij.coverage.FailedCoverageLoadingResult;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.openapi.project.Project;
import com.intellij.rt.coverage.data.LineData;
import com.jetbrains.php.phpunit.coverage.PhpUnitCoverageProgramRunner;
import com.jetbrains.php.phpunit.coverage.PhpUnitCoverageRunner;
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
    Files.writeString(folder.resolve("tests/CalcTest.php"), """
      <?php
      require_once __DIR__ . '/../src/Calc.php';
      class CalcTest extends PHPUnit\\Framework\\TestCase {
          public function testAdd(): void { $this->assertSame(3, (new Calc())->add(1, 2)); }
      }
      """);
    PhpUnitLocalRunConfiguration configuration = (PhpUnitLocalRunConfiguration)PhpUnitLocalRunConfigurationType.getInstance()
      .getConfigurationFactories()[0].createTemplateConfiguration(project);
    configuration.readExternal(new Element("configuration").addContent(
      new Element("TestRunner").setAttribute("scope", "Directory").setAttribute("directory", folder.resolve("tests").toString())
        .setAttribute("options", "--coverage-filter " + folder.resolve("src"))));
    // the first run detects PHPUnit's version (on the event thread, as the Run action does)
    PhpUnitRunConfigurationTest.run(configuration);

    PhpUnitCoverageProgramRunner runner = new PhpUnitCoverageProgramRunner();
    assertTrue(runner.canRun(CoverageExecutor.EXECUTOR_ID, configuration));
    runner.execute(new ExecutionEnvironment(new CoverageExecutor(), runner, configuration, project));
    assertTrue(RunContentManager.getInstance(project).getSelectedContent().getProcessHandler().waitFor(60_000));
    LineData[] lines = CoverageDataManager.getInstance(project).coverageGathered(configuration).getCoverageData()
      .getClassData(folder.resolve("src/Calc.php").toRealPath().toString()).getLines();
    List<Integer> run = Arrays.stream(lines).filter(Objects::nonNull).filter(line -> line.getHits() > 0).map(LineData::getLineNumber).toList();
    List<Integer> notRun = Arrays.stream(lines).filter(Objects::nonNull).filter(line -> line.getHits() == 0).map(LineData::getLineNumber).toList();
    assertTrue(run.contains(4) && !run.contains(7) && notRun.contains(7), run + " " + notRun);
  }

  @Test
  void aFileThatIsNoCloverReportIsRefused(@TempDir Path folder) throws Exception {
    Path report = Files.writeString(folder.resolve("report.xml"), "<phpunit><testsuite/></phpunit>");
    PhpUnitCoverageRunner runner = new PhpUnitCoverageRunner();
    assertInstanceOf(FailedCoverageLoadingResult.class, runner.loadCoverageData(report.toFile(), null, (message, cause) -> {}));
  }
}
