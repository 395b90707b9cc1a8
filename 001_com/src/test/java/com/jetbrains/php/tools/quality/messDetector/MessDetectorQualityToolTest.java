/*
 * Tests the PHP Mess Detector integration in two ways: running phpmd through its registered
 * inspection on a small PHP file, and turning the enabled rule sets into the tool's arguments. A
 * shared helper writes the project's saved settings, with the rule-set options passed in as raw
 * XML, plus a one-function PHP file. The helper then starts the application, opens the project and
 * trusts it. Only the first test needs phpmd installed; the second only builds options and runs
 * without it.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.ide.trustedProjects.TrustedProjects;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.PluginTestUtil;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class MessDetectorQualityToolTest {
  /**
   * The options string is spliced verbatim inside the MessDetectorOptionsConfiguration component,
   * so it must be well-formed option elements, or the saved settings will not parse.
   */
  private static Project openProject(Path folder, String options) throws Exception {
    // the project's saved settings: PHP Mess Detector for the project's PHP, and the rule sets to check
    Files.createDirectories(folder.resolve(".idea"));
    Files.writeString(folder.resolve(".idea/php.xml"), "<project version=\"4\"><component name=\"MessDetector\"><phpmd_settings>" +
                                                       "<MessDetectorConfiguration asDefaultInterpreter=\"true\" tool_path=\"/usr/bin/phpmd\"/>" +
                                                       "</phpmd_settings></component><component name=\"MessDetectorOptionsConfiguration\">" +
                                                       options + "</component></project>");
    Files.writeString(folder.resolve("f.php"), "<?php\nfunction f($a) {\n  $unused = 1;\n  return 2;\n}\n");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    TrustedProjects.setProjectTrusted(project, true);
    return project;
  }

  @Test
  void phpmdRunByItsInspectionReportsProblemsOnTheirLines(@TempDir Path folder) throws Exception {
    Assumptions.assumeTrue(Files.isExecutable(Path.of("/usr/bin/phpmd")), "phpmd is not installed");
    Project project = openProject(folder, "<option name=\"unusedCode\" value=\"true\"/>");
    // The tool is looked up by its short name in the current inspection profile, so it runs as the
    // IDE would run it, with this project's settings.
    LocalInspectionTool tool = (LocalInspectionTool)InspectionProjectProfileManager.getInstance(project).getCurrentProfile()
      .getInspectionTool("MessDetectorValidation", project).getTool();
    // the tool reads the file itself (phpmd's parse cache may mix earlier results into what it reads from standard input)
    System.setProperty("php.cs.fixer.temp.file", "true");
    List<ProblemDescriptor> problems;
    try {
      problems = tool.processFile(
        PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve("f.php").toString())),
        InspectionManager.getInstance(project));
    }
    finally {
      System.clearProperty("php.cs.fixer.temp.file");
    }
    // the unused parameter $a (line 2) and the unused local $unused (line 3)
    assertEquals(List.of(2, 3), problems.stream().map(p -> p.getLineNumber() + 1).toList());
  }

  @Test
  void ruleSetsBecomeOneArgument(@TempDir Path folder) throws Exception {
    Project project = openProject(folder, "<option name=\"naming\" value=\"true\"/><option name=\"codeSize\" value=\"true\"/>");
    MessDetectorValidationInspection inspection = new MessDetectorValidationInspection();
    MessDetectorOptionsConfiguration.getInstance(project).setCustomRulesets(List.of(new RulesetDescriptor("/r/rules.xml")));
    // The two built-in sets come first, joined by commas, and the custom ruleset path follows.
    // Their order does not follow the settings: naming was written before codeSize, yet "codesize"
    // comes first.
    assertEquals("codesize,naming,/r/rules.xml", inspection.getRuleSetsOption(null, project));
    // the file comes from standard input, reported in XML
    assertEquals(List.of("-", "xml", "codesize,naming,/r/rules.xml"),
                 MessDetectorAnnotator.INSTANCE.getOptions("/p/f.php", inspection, null, project));
    // with no rule set there is nothing to check: the tool is not run
    MessDetectorOptionsConfiguration.getInstance(project).setCodeSize(false);
    MessDetectorOptionsConfiguration.getInstance(project).setNaming(false);
    MessDetectorOptionsConfiguration.getInstance(project).setCustomRulesets(List.of());
    // Once every built-in set is off and the custom list is empty, getOptions returns null, not an
    // empty list. Null is what tells the caller not to run phpmd at all.
    assertNull(MessDetectorAnnotator.INSTANCE.getOptions("/p/f.php", inspection, null, project));
  }
}
