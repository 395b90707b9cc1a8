/*
 * Checks end to end that PHP_CodeSniffer's beautifier reformats a PHP file through the IDE's
 * formatting service once a project's saved settings choose it as the external formatter. The test
 * writes those settings and a one-class PHP file into a temporary folder. It then starts the
 * application, opens and trusts the project, and picks the formatter out of the registered
 * formatting services. The formatter's asynchronous task reports back through a request whose
 * callbacks complete a future. The test waits on that future before checking where the class brace
 * ended up.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.formatting.FormattingContext;
import com.intellij.formatting.service.AsyncFormattingRequest;
import com.intellij.formatting.service.FormattingService;
import com.intellij.ide.trustedProjects.TrustedProjects;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.PluginTestUtil;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTrue;

class QualityToolExternalFormatterTest {
  @Test
  void phpcbfFormatsTheFileAsTheProjectsExternalFormatter(@TempDir Path folder) throws Exception {
    // JUnit aborts the test as skipped, not failed, when no executable beautifier exists at this
    // path, since everything after this needs it to run.
    Assumptions.assumeTrue(Files.isExecutable(Path.of("/usr/bin/phpcbf")), "phpcbf is not installed");
    // the project's saved settings: PHP_CodeSniffer with its beautifier, chosen as the external formatter
    Files.createDirectories(folder.resolve(".idea"));
    Files.writeString(folder.resolve(".idea/php.xml"), "<project version=\"4\"><component name=\"PhpCodeSniffer\"><phpcs_settings>" +
                                                       "<PhpCSConfiguration asDefaultInterpreter=\"true\" tool_path=\"/usr/bin/phpcs\" " +
                                                       "beautifier_path=\"/usr/bin/phpcbf\"/></phpcs_settings></component>" +
                                                       "<component name=\"PhpExternalFormatter\"><option name=\"externalFormatter\" " +
                                                       "value=\"PHP_CBF\"/></component></project>");
    Files.writeString(folder.resolve("Greeter.php"), "<?php\nnamespace App;\n\nclass Greeter {\n}\n");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    // The project is marked trusted before the formatter is asked anything about the file.
    TrustedProjects.setProjectTrusted(project, true);
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve("Greeter.php").toString()));
    // The service is found among the formatting-service extensions by its type, and orElseThrow
    // fails the test if none of them is a QualityToolExternalFormatter.
    QualityToolExternalFormatter service = ExtensionPointName.<FormattingService>create("com.intellij.formattingService").getExtensionList()
      .stream().filter(QualityToolExternalFormatter.class::isInstance).map(QualityToolExternalFormatter.class::cast).findFirst().orElseThrow();
    assertTrue(service.canFormat(file));
    CompletableFuture<String> result = new CompletableFuture<>();
    // The returned task is run directly. Success completes the future with the new text. onError
    // completes it with an AssertionError, so result.get rethrows it and the failure carries the
    // tool's title and message.
    service.createFormattingTask(new AsyncFormattingRequest() {
      @Override
      public FormattingContext getContext() {
        return FormattingContext.create(file);
      }

      @Override
      public void onTextReady(String updatedText) {
        result.complete(updatedText);
      }

      @Override
      public void onError(String title, String message) {
        result.completeExceptionally(new AssertionError(title + ": " + message));
      }
    }).run();
    // PSR2: the class's brace goes on a line of its own
    String text = result.get(30, TimeUnit.SECONDS);
    // The file was written with "class Greeter {" on one line, so finding the brace on the next
    // line shows the beautifier's output came back. The whole text is the assertion message, for a
    // readable failure.
    assertTrue(text.contains("class Greeter\n{"), text);
  }
}
