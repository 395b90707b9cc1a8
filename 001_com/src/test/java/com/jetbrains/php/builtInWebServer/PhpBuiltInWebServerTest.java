/*
 * Checks the "browse" command run through `HostCommand`. With a project interpreter configured, a
 * PHP page is served by php-cgi and answers 200 with its output. Without an interpreter the
 * response status is 503. The first test is skipped unless php-cgi is on the PATH. It then writes
 * .idea/php.xml and workspace.xml, naming the first executable "php" on the PATH as the project
 * interpreter.
 */
package com.jetbrains.php.builtInWebServer;

import com.jetbrains.php.HostCommand;
import com.jetbrains.php.run.script.PhpScriptRunConfigurationTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class PhpBuiltInWebServerTest {
  @Test
  void thePhpFileOpenedInTheBrowserIsServedByTheInterpretersPhpCgi(@TempDir Path folder) throws Exception {
    assumeTrue(PhpScriptRunConfigurationTest.onPath("php-cgi"), "php-cgi is not installed");
    Files.createDirectories(folder.resolve(".idea"));
    // the project's interpreter is the php on the PATH; its php-cgi lies beside it
    String php = Arrays.stream(System.getenv("PATH").split(File.pathSeparator)).map(dir -> Path.of(dir, "php"))
      .filter(Files::isExecutable).findFirst().orElseThrow().toString();
    // The interpreter is named "PHP", and workspace.xml refers to it by that same name.
    Files.writeString(folder.resolve(".idea/php.xml"), "<project version=\"4\"><component name=\"PhpInterpreters\"><interpreters>" +
                                                       "<interpreter id=\"local\" name=\"PHP\" home=\"" + php + "\"/></interpreters></component></project>");
    Files.writeString(folder.resolve(".idea/workspace.xml"),
                      "<project version=\"4\"><component name=\"PhpWorkspaceProjectConfiguration\" interpreter_name=\"PHP\"/></project>");
    // The page echoes the query's name, its own `SCRIPT_NAME` and `PHP_SAPI`, so one line of
    // output shows the argument, the served path and which binary ran it.
    Path page = Files.writeString(folder.resolve("index.php"), "<?php\necho 'Hello, ', $_GET['name'], ' at ', $_SERVER['SCRIPT_NAME'], ' by ', PHP_SAPI;\n");

    List<String> lines = HostCommand.lines("browse", page.toString(), "name=web");
    String project = folder.getFileName().toString();
    // The output lines are URL, status and body. The URL is taken from the output itself and
    // checked separately below. The body "cgi-fcgi" shows that php-cgi served the page under
    // "/<folder name>/index.php".
    assertEquals(List.of(lines.get(0), "200", "Hello, web at /" + project + "/index.php by cgi-fcgi"), lines, String.join("\n", lines));
    assertTrue(lines.get(0).endsWith("/" + project + "/index.php?name=web"), lines.get(0));
  }

  @Test
  void withoutAnInterpreterThePageIsNotServed(@TempDir Path folder) throws Exception {
    Path page = Files.writeString(folder.resolve("index.php"), "<?php\necho 'Hello';\n");
    List<String> lines = HostCommand.lines("browse", page.toString());
    // Only the status line is checked, so the URL and body are free.
    assertEquals("503", lines.get(1), String.join("\n", lines));
  }
}
