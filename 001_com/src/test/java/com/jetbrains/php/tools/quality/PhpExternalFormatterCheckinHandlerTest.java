/*
 * Checks the commit check that runs the project's chosen external formatter on committed files,
 * end to end with the phpcbf beautifier of PHP_CodeSniffer. The test writes saved settings that
 * choose phpcbf before the project opens. It finds the factory among the registered checkin
 * handler factories and shows that the factory gives a dummy handler outside the PHP IDE. Under
 * the PHP IDE prefix the handler is a CommitCheck that stays disabled until its commit option is
 * ticked and saved. Running the check for a commit holding one file rewrites that file on disk.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.ide.trustedProjects.TrustedProjects;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.CommitContext;
import com.intellij.openapi.vcs.changes.ui.BooleanCommitOption;
import com.intellij.openapi.vcs.checkin.CheckinHandler;
import com.intellij.openapi.vcs.checkin.CheckinHandlerFactory;
import com.intellij.openapi.vcs.checkin.CommitCheck;
import com.intellij.openapi.vcs.checkin.CommitInfo;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.PluginTestUtil;
import com.intellij.util.PlatformUtils;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpExternalFormatterCheckinHandlerTest {
  @Test
  void committedFilesAreReformattedByTheExternalFormatterWhenTheOptionIsOn(@TempDir Path folder) throws Exception {
    // The test is skipped, rather than failed, where phpcbf is not installed at this path.
    Assumptions.assumeTrue(Files.isExecutable(Path.of("/usr/bin/phpcbf")), "phpcbf is not installed");
    // the project's saved settings: PHP_CodeSniffer with its beautifier, chosen as the external formatter
    Files.createDirectories(folder.resolve(".idea"));
    Files.writeString(folder.resolve(".idea/php.xml"), "<project version=\"4\"><component name=\"PhpCodeSniffer\"><phpcs_settings>" +
                                                       "<PhpCSConfiguration asDefaultInterpreter=\"true\" tool_path=\"/usr/bin/phpcs\" " +
                                                       "beautifier_path=\"/usr/bin/phpcbf\"/></phpcs_settings></component>" +
                                                       "<component name=\"PhpExternalFormatter\"><option name=\"externalFormatter\" " +
                                                       "value=\"PHP_CBF\"/></component></project>");
    // The opening brace sits on the class line, which is what the formatter is expected to change.
    Path greeter = Files.writeString(folder.resolve("Greeter.php"), "<?php\nnamespace App;\n\nclass Greeter {\n}\n");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    TrustedProjects.setProjectTrusted(project, true);
    // Picks the factory by its class from every registered checkinHandlerFactory extension;
    // orElseThrow fails the test if it is not registered.
    CheckinHandlerFactory factory = ExtensionPointName.<CheckinHandlerFactory>create("com.intellij.checkinHandlerFactory")
      .getExtensionList().stream().filter(PhpExternalFormatterCheckinHandlerFactory.class::isInstance).findFirst().orElseThrow();

    // the option is offered in the PHP IDE only
    assertEquals(CheckinHandler.DUMMY, factory.createHandler(() -> project, new CommitContext()));
    // The platform prefix is read from this system property when the handler is created, and the
    // finally block clears it again so later code does not run as the PHP IDE.
    System.setProperty("idea.platform.prefix", PlatformUtils.PHP_PREFIX);
    CheckinHandler handler;
    try {
      handler = factory.createHandler(() -> project, new CommitContext());
    }
    finally {
      System.clearProperty("idea.platform.prefix");
    }
    // In the PHP IDE the handler is also a CommitCheck, and the cast would fail otherwise.
    CommitCheck check = (CommitCheck)handler;
    assertFalse(check.isEnabled());
    // the user ticks the commit dialog's option
    BooleanCommitOption option = (BooleanCommitOption)handler.getBeforeCheckinConfigurationPanel();
    option.getCheckBox().setSelected(true);
    // Saving the option's state is what turns the check on: isEnabled is false before this and
    // true after.
    option.saveState();
    assertTrue(check.isEnabled());

    VirtualFile file = LocalFileSystem.getInstance().findFileByNioFile(greeter);
    // A minimal commit that gives only a message and the affected files, which here are just
    // Greeter.php.
    CommitInfo commit = new CommitInfo() {
      @Override
      public String getCommitMessage() {
        return "greeter";
      }

      @Override
      public List<VirtualFile> getAffectedVirtualFiles() {
        return List.of(file);
      }
    };
    // runCheck is a suspending function, so runBlocking runs it on this thread with the lambda
    // passing on its continuation; a null result means the check reported no problem.
    assertNull(BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> check.runCheck(commit, continuation)));
    // PSR2: the class's brace goes on a line of its own
    assertTrue(Files.readString(greeter).contains("class Greeter\n{"), Files.readString(greeter));
  }
}
