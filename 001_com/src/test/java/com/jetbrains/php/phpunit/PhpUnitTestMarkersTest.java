/*
 * Checks what a PHPUnit run feeds back into the editor and how test actions are offered. The first
 * test runs every test under tests once and reads the gutter icons for testAdd and testSub. It
 * then reads the failure that PhpUnitTestFailedLineInspection reports, and runs the configuration
 * created from testAdd's place. The second test writes a class with its own static suite method
 * and runs one method from its place. The third checks PhpNewTestGroup's only child and its
 * visibility in two action places.
 */
package com.jetbrains.php.phpunit;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.lineMarker.RunLineMarkerProvider;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.lang.inspections.phpunit.PhpUnitTestFailedLineInspection;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.phpunit.codeGeneration.PhpNewTestGroup;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpUnitTestMarkersTest {
  @Test
  void testResultsShowInTheGutterAndAtTheFailedLineAndAMethodRunsFromItsPlace(@TempDir Path folder) throws Exception {
    Project project = PhpUnitRunConfigurationTest.openProject(folder);
    PhpUnitLocalRunConfiguration configuration = (PhpUnitLocalRunConfiguration)PhpUnitLocalRunConfigurationType.getInstance()
      .getConfigurationFactories()[0].createTemplateConfiguration(project);
    configuration.readExternal(new Element("configuration").addContent(
      new Element("TestRunner").setAttribute("scope", "Directory").setAttribute("directory", folder.resolve("tests").toString())));
    // This run comes before the checks below, which read the results it leaves.
    PhpUnitRunConfigurationTest.run(configuration);

    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve("tests/CalcTest.php").toString()));
    PhpClass testClass = PhpUnitUtil.findTestClass((PhpFile)file);
    Method testAdd = testClass.findOwnMethodByName("testAdd");
    Method testSub = testClass.findOwnMethodByName("testSub");
    RunLineMarkerProvider markers = new RunLineMarkerProvider();
    // Green2 marks a passed test and Red2 a failed one, so these two lines check that the stored
    // states land on the right methods.
    assertEquals(AllIcons.RunConfigurations.TestState.Green2, markers.getLineMarkerInfo(testAdd.getNameIdentifier()).getIcon());
    assertEquals(AllIcons.RunConfigurations.TestState.Red2, markers.getLineMarkerInfo(testSub.getNameIdentifier()).getIcon());

    List<ProblemDescriptor> problems = new PhpUnitTestFailedLineInspection().processFile(file, InspectionManager.getInstance(project));
    // getLineNumber is zero-based, hence the +1: a problem at index 5 prints as 6.
    assertEquals(List.of("6: Failed asserting that 1 is identical to 2."),
                 problems.stream().map(problem -> (problem.getLineNumber() + 1) + ": " + problem.getDescriptionTemplate()).toList());

    // A ConfigurationContext built on the method's name identifier gives the configuration for
    // that place, named Class.method.
    RunnerAndConfigurationSettings fromPlace = new ConfigurationContext(testAdd.getNameIdentifier()).getConfiguration();
    assertEquals("CalcTest.testAdd", fromPlace.getName());
    SMTRunnerConsoleView console =
      (SMTRunnerConsoleView)PhpUnitRunConfigurationTest.run((PhpUnitLocalRunConfiguration)fromPlace.getConfiguration()).getExecutionConsole();
    // The results hold only testAdd, so the configuration made from the place runs that one method
    // and not the whole directory.
    assertEquals(Map.of("testAdd", SMTestProxy.State.PASSED), PhpUnitRunConfigurationTest.results(console));
  }

  /** A method of a test class that makes its own suite runs alone from its place. */
  @Test
  void aMethodOfASuiteClassRunsAloneFromItsPlace(@TempDir Path folder) throws Exception {
    Files.createDirectories(folder.resolve("tests"));
    // The suite() method makes the class build its own TestSuite, and the test still expects a run
    // from testOne to be limited to that method.
    Files.writeString(folder.resolve("tests/SuiteTest.php"), """
      <?php
      class SuiteTest extends PHPUnit\\Framework\\TestCase {
          public static function suite(): PHPUnit\\Framework\\TestSuite { return new PHPUnit\\Framework\\TestSuite(self::class); }
          public function testOne(): void { $this->assertTrue(true); }
          public function testTwo(): void { $this->assertTrue(true); }
      }
      """);
    Project project = PhpUnitRunConfigurationTest.openProject(folder);
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve("tests/SuiteTest.php").toString()));
    // The first PhpClass in the file is SuiteTest, the only class written.
    Method testOne = PsiTreeUtil.findChildOfType(file, PhpClass.class).findOwnMethodByName("testOne");
    RunnerAndConfigurationSettings fromPlace = new ConfigurationContext(testOne.getNameIdentifier()).getConfiguration();
    SMTRunnerConsoleView console =
      (SMTRunnerConsoleView)PhpUnitRunConfigurationTest.run((PhpUnitLocalRunConfiguration)fromPlace.getConfiguration()).getExecutionConsole();
    // A result for testTwo as well would mean the whole class had run.
    assertEquals(Map.of("testOne", SMTestProxy.State.PASSED), PhpUnitRunConfigurationTest.results(console));
  }

  @Test
  void theNewTestGroupHoldsTheNewTestActionAndIsLeftOutOfGoToAction(@TempDir Path folder) throws Exception {
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PhpNewTestGroup group = (PhpNewTestGroup)ActionManager.getInstance().getAction("PhpNewTestGroup");
    // The children are compared as a list, so the group must hold exactly one child, the
    // PhpNewTest action.
    assertEquals(List.of(ActionManager.getInstance().getAction("PhpNewTest")), List.of(group.getChildActionsOrStubs()));
    // The same group is updated for two places: in ProjectViewPopup it must be visible, and in
    // GoToAction, the find-action popup, it must be hidden.
    AnActionEvent menu = new AnActionEvent(project, DataContext.EMPTY_CONTEXT, null, "ProjectViewPopup");
    group.update(menu);
    assertTrue(menu.getPresentation().isVisible());
    AnActionEvent goTo = new AnActionEvent(project, DataContext.EMPTY_CONTEXT, null, "GoToAction");
    group.update(goTo);
    assertFalse(goTo.getPresentation().isVisible());
  }
}
