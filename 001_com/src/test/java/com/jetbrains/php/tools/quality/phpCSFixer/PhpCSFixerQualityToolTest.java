/*
 * Tests the PHP CS Fixer integration in two ways: its inspection running the configured executable
 * on a PHP file and turning the reported diff into problems, and how the fixer's command line is
 * built from the coding-standard options. The helper writes saved settings that point at the
 * executable under stubs/bin, plus a class whose braces sit on their declaration lines. The
 * inspection test needs phpcbf installed, because the configured executable hands the work on to
 * it. The command-line test runs no tool.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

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
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpCSFixerQualityToolTest {
  // the stand-in for PHP CS Fixer (stubs/bin), which hands on to PHP_CodeSniffer's beautifier
  private static final Path FIXER = Path.of("../stubs/bin/php-cs-fixer").toAbsolutePath().normalize();

  private static Project openProject(Path folder) throws Exception {
    Files.createDirectories(folder.resolve(".idea"));
    Files.writeString(folder.resolve(".idea/php.xml"), "<project version=\"4\"><component name=\"PhpCSFixer\"><phpcsfixer_settings>" +
                                                       "<PhpCSFixerConfiguration asDefaultInterpreter=\"true\" tool_path=\"" + FIXER + "\"/>" +
                                                       "</phpcsfixer_settings></component></project>");
    Files.writeString(folder.resolve("Greeter.php"), "<?php\nnamespace App;\n\nclass Greeter {\n    public function hello($name) {\n" +
                                                     "        return \"Hello \" . $name;\n    }\n}\n");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    TrustedProjects.setProjectTrusted(project, true);
    return project;
  }

  @Test
  void fixerRunByItsInspectionReportsTheLinesItWouldChange(@TempDir Path folder) throws Exception {
    Assumptions.assumeTrue(Files.isExecutable(Path.of("/usr/bin/phpcbf")), "phpcbf is not installed");
    Project project = openProject(folder);
    LocalInspectionTool tool = (LocalInspectionTool)InspectionProjectProfileManager.getInstance(project).getCurrentProfile()
      .getInspectionTool("PhpCSFixerValidation", project).getTool();
    List<ProblemDescriptor> problems = tool.processFile(
      PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve("Greeter.php").toString())),
      InspectionManager.getInstance(project));
    // PSR2 moves the braces of the class and of the method (lines 4 and 5, one changed range) to lines of their own
    assertEquals(List.of(4), problems.stream().map(p -> p.getLineNumber() + 1).toList());
    String description = problems.get(0).getDescriptionTemplate();
    // The description opens with the tool's display name, and its text includes the
    // PHP_CodeSniffer sniff that caused the change.
    assertTrue(description.startsWith("PHP CS Fixer: ") && description.contains("PSR2.Classes.ClassDeclaration.OpenBraceNewLine"), description);
  }

  @Test
  void commandLineFollowsTheStandard(@TempDir Path folder) throws Exception {
    Project project = openProject(folder);
    PhpCSFixerValidationInspection inspection = new PhpCSFixerValidationInspection();
    // With the default standard the source comes from standard input ("-"), PSR2 is named through
    // --rules, and --dry-run with --diff asks for the changes without writing the file. The XML
    // format is what the inspection parses.
    assertEquals(List.of("fix", "-", "--rules=@PSR2", "--dry-run", "--diff", "--format=xml", "-vv", "--allow-risky=no"),
                 inspection.getCommandLineOptions("/p/A.php", true, project));
    // a custom configuration file names its own rules (and whether risky ones are allowed)
    PhpCSFixerOptionsConfiguration.getInstance(project).setCodingStandard("Custom");
    PhpCSFixerOptionsConfiguration.getInstance(project).setRulesetPath("/p/.php-cs-fixer.php");
    // The second call changes both the standard and the boolean argument. Its list swaps --rules
    // for --config and also drops --dry-run and --allow-risky, leaving rule choice and risky rules
    // to the configuration file.
    assertEquals(List.of("fix", "-", "--config=/p/.php-cs-fixer.php", "--diff", "--format=xml", "-vv"),
                 inspection.getCommandLineOptions("/p/A.php", false, project));
  }
}
