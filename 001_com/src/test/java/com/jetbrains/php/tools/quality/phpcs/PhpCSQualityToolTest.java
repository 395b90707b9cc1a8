/*
 * Tests the PHP_CodeSniffer integration from several sides. It covers the inspection on a real
 * file, the command line and working folder built from the options, and parsing the XML report
 * into messages. It also covers killing a hung process at its timeout, reading the installed
 * standards, and the highlight level given to warnings. The helper writes saved settings with the
 * given tool path plus the Greeter class, opens the project and trusts it, and greeter() then
 * finds that file's PSI. Only the first test needs phpcs installed; the others feed the parser
 * lines directly or run small shell scripts written into the temporary folder.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.execution.ExecutionException;
import com.intellij.ide.trustedProjects.TrustedProjects;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.tools.quality.QualityToolAnnotatorInfo;
import com.jetbrains.php.tools.quality.QualityToolMessage;
import com.jetbrains.php.tools.quality.QualityToolProcessCreator;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpCSQualityToolTest {
  private static final String GREETER = "<?php\nnamespace App;\n\nclass Greeter {\n    public function hello($name) {\n" +
                                        "        return \"Hello \" . $name;\n    }\n}\n";

  private static Project openProject(Path folder, String toolPath) throws Exception {
    // the project's saved settings: PHP_CodeSniffer's configuration for the project's PHP
    Files.createDirectories(folder.resolve(".idea"));
    Files.writeString(folder.resolve(".idea/php.xml"), "<project version=\"4\"><component name=\"PhpCodeSniffer\"><phpcs_settings>" +
                                                       "<PhpCSConfiguration asDefaultInterpreter=\"true\" tool_path=\"" + toolPath + "\"/>" +
                                                       "</phpcs_settings></component></project>");
    Files.writeString(folder.resolve("Greeter.php"), GREETER);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    TrustedProjects.setProjectTrusted(project, true);
    return project;
  }

  /**
   * Goes from the file's path to its virtual file and then to its PSI file, which both the
   * inspection and the annotator info take.
   */
  private static PsiFile greeter(Project project, Path folder) {
    return PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve("Greeter.php").toString()));
  }

  @Test
  void phpcsRunByItsInspectionReportsProblemsOnTheirLines(@TempDir Path folder) throws Exception {
    Assumptions.assumeTrue(Files.isExecutable(Path.of("/usr/bin/phpcs")), "phpcs is not installed");
    Project project = openProject(folder, "/usr/bin/phpcs");
    LocalInspectionTool tool = (LocalInspectionTool)InspectionProjectProfileManager.getInstance(project).getCurrentProfile()
      .getInspectionTool("PhpCSValidation", project).getTool();
    List<ProblemDescriptor> problems = tool.processFile(greeter(project, folder), InspectionManager.getInstance(project));
    // PSR2: the braces of the class (line 4) and of the method (line 5) belong on the next line
    assertEquals(List.of(4, 5), problems.stream().map(p -> p.getLineNumber() + 1).toList());
    // The description is "phpcs: " followed by the sniff's own message text.
    assertTrue(problems.get(0).getDescriptionTemplate().startsWith("phpcs: Opening brace of a class"), problems.get(0).getDescriptionTemplate());
  }

  @Test
  void commandLineFollowsTheOptions(@TempDir Path folder) throws Exception {
    Project project = openProject(folder, "/usr/bin/phpcs");
    PhpCSOptionsConfiguration options = PhpCSOptionsConfiguration.getInstance(project);
    options.setIgnoreWarnings(true);
    options.setCodingStandard("Custom");
    options.setCustomRuleset(folder.resolve("rules/ruleset.xml").toString());
    options.setUseInstalledPaths(true);
    options.setInstalledPaths("/opt/sniffs");
    options.setExtensions("php,inc");
    // Traced through the expected list: the file path comes first and ignoring warnings adds -n.
    // The Custom standard passes the ruleset file as --standard, and installed paths take three
    // words after --runtime-set. The encoding, the XML report format and the extensions follow.
    List<String> params = PhpCSAnnotatorProxy.INSTANCE.getOptions("/p/A.php", new PhpCSValidationInspection(), null, project);
    assertEquals(List.of("/p/A.php", "-n", "--standard=" + folder.resolve("rules/ruleset.xml"), "--runtime-set", "installed_paths",
                         "/opt/sniffs", "--encoding=utf-8", "--report=xml", "--extensions=php,inc"), params);
    // a custom ruleset file: the tool runs in its folder
    assertEquals(folder.resolve("rules").toString(), PhpCSAnnotatorProxy.INSTANCE.getWorkingDir(project, new PhpCSValidationInspection()));
  }

  @Test
  void xmlReportBecomesMessages(@TempDir Path folder) throws Exception {
    Project project = openProject(folder, "/usr/bin/phpcs");
    // Warnings are not ignored here, so the warning in the report below becomes a message.
    PhpCSOptionsConfiguration.getInstance(project).setIgnoreWarnings(false);
    QualityToolAnnotatorInfo<PhpCSValidationInspection> info =
      new QualityToolAnnotatorInfo<>(greeter(project, folder), new PhpCSValidationInspection(),
                                     InspectionProjectProfileManager.getInstance(project).getCurrentProfile(), project, new PhpCSConfiguration(), false);
    // The report is fed in one line at a time, as the tool's output would arrive, and the messages
    // are read after done().
    PhpCSXmlMessageProcessor processor = new PhpCSXmlMessageProcessor(info, true);
    // The first error's text spans two input lines. The third entry has a non-numeric line
    // attribute, and the expected count of two shows it produces no message.
    for (String line : List.of("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n", "<phpcs version=\"3.7.1\">\n", "<file name=\"Greeter.php\">\n",
                               "  <error line=\"4\" column=\"15\" source=\"PSR2.Classes.ClassDeclaration\" severity=\"5\" fixable=\"1\">Opening\n",
                               "brace</error>\n",
                               "  <warning line=\"6\" column=\"1\" source=\"Generic.Files.LineLength\" severity=\"5\" fixable=\"0\">Too long</warning>\n",
                               "  <error line=\"x\" source=\"Broken\">No line</error>\n",
                               "</file>\n", "</phpcs>\n")) {
      processor.parseLine(line);
    }
    processor.done();
    List<QualityToolMessage> messages = processor.getMessages();
    assertEquals(2, messages.size());
    // a message across lines is read whole; the sniff's name comes first; a fixable one offers the beautifier
    assertEquals(4, messages.get(0).getLineNumber());
    assertEquals(QualityToolMessage.Severity.ERROR, messages.get(0).getSeverity());
    // The message text is the source, then ": ", then the element's text, with the line break
    // inside it kept.
    assertEquals("PSR2.Classes.ClassDeclaration: Opening\nbrace", messages.get(0).getMessageText());
    // The error marked fixable="1" gets one intention action, while the warning marked fixable="0"
    // gets none.
    assertEquals(1, messages.get(0).getIntentionActions().length);
    assertEquals(QualityToolMessage.Severity.WARNING, messages.get(1).getSeverity());
    assertEquals(0, messages.get(1).getIntentionActions().length);

    // what is not XML is the tool's own failure: an internal error
    PhpCSXmlMessageProcessor failing = new PhpCSXmlMessageProcessor(info, false);
    // The nested unclosed element makes the input malformed XML, and the processor records an
    // internal error message for it.
    failing.parseLine("<error line=\"3\"><unclosed></error>\n");
    assertNotNull(failing.getInternalErrorMessage());
  }

  @Test
  void aToolThatHangsIsKilledAtItsTimeout(@TempDir Path folder) throws Exception {
    Project project = openProject(folder, "/usr/bin/phpcs");
    // The script writes its own process id to a file and then uses exec to replace itself with a
    // 60-second sleep, so that id belongs to the sleeping process.
    Path tool = Files.writeString(folder.resolve("phpcs"), "#!/bin/sh\necho $$ > " + folder.resolve("pid") + "\nexec sleep 60\n");
    assertTrue(tool.toFile().setExecutable(true));
    QualityToolAnnotatorInfo<PhpCSValidationInspection> info =
      new QualityToolAnnotatorInfo<>(greeter(project, folder), new PhpCSValidationInspection(),
                                     InspectionProjectProfileManager.getInstance(project).getCurrentProfile(), project, new PhpCSConfiguration(), true);
    // The 500 passed here is the timeout this test is named for. runToolProcess must throw
    // ExecutionException rather than wait for the sleep to end.
    assertThrows(ExecutionException.class, () -> QualityToolProcessCreator.runToolProcess(
      project, null, tool.toString(), 500, null, new PhpCSXmlMessageProcessor(info, false), folder.toString(), null, null, null, true, "-"));
    // Reads back the id the script wrote before it started sleeping.
    long pid = Long.parseLong(Files.readString(folder.resolve("pid")).trim());
    // the tool was killed at the timeout, not left to sleep on
    ProcessHandle.of(pid).ifPresent(hung -> hung.onExit().orTimeout(5, TimeUnit.SECONDS).join());
  }

  @Test
  void installedStandardsAreReadPastANoticeLine(@TempDir Path folder) throws Exception {
    Project project = openProject(folder, "/usr/bin/phpcs");
    // a PHP notice on standard output before the line that lists the standards
    Path tool = Files.writeString(folder.resolve("phpcs"), "#!/bin/sh\necho 'PHP Deprecated: old syntax'\n" +
                                                           "echo 'The installed coding standards are PSR2, PEAR and Zend'\n");
    assertTrue(tool.toFile().setExecutable(true));
    // A fresh configuration points at the script, so the standards come from the script's output
    // and not from the project's phpcs.
    PhpCSConfiguration config = new PhpCSConfiguration();
    config.setToolPath(tool.toString());
    // The names are taken from the listing line and sorted: the script prints PSR2, PEAR and Zend,
    // and the result is PEAR, PSR2, Zend. The "and" before the last name is not a name, and the
    // notice line above it yields nothing.
    assertArrayEquals(new String[]{"PEAR", "PSR2", "Zend"}, PhpCSOptionsPanel.getInstalledStandards(project, config, null, null));
  }

  @Test
  void onlyWarningsTakeTheConfiguredLevel(@TempDir Path folder) throws Exception {
    Project project = openProject(folder, "/usr/bin/phpcs");
    PhpCSOptionsConfiguration.getInstance(project).setIgnoreWarnings(false);
    // Sets the "show warnings as" level that the assertion below expects only the warning to take.
    PhpCSOptionsConfiguration.getInstance(project).setHighlightLevel(HighlightSeverity.WARNING.myName);
    PhpCSXmlMessageProcessor processor = new PhpCSXmlMessageProcessor(
      new QualityToolAnnotatorInfo<>(greeter(project, folder), new PhpCSValidationInspection(),
                                     InspectionProjectProfileManager.getInstance(project).getCurrentProfile(), project, new PhpCSConfiguration(), false), false);
    // The file element opens in this call and closes in the next one, so the processor keeps its
    // parsing state across parseLine calls.
    processor.parseLine("<file name=\"Greeter.php\"><error line=\"4\" source=\"A\">Brace</error>\n");
    processor.parseLine("<warning line=\"6\" source=\"B\">Too long</warning></file>\n");
    processor.done();
    // "show warnings as" applies to warnings; an error keeps the inspection's own level (weak warning)
    assertEquals(List.of(HighlightDisplayLevel.WEAK_WARNING, HighlightDisplayLevel.WARNING),
                 processor.getMessages().stream().map(QualityToolMessage::getDisplayLevel).toList());
  }
}
