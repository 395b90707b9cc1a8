package com.jetbrains.php.terminal;

import com.intellij.idea.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpShellCommandSpecsProviderTest {
  @Test
  void composerSuggestsItsCommandsAndTheProjectsScripts(@TempDir Path project) throws Exception {
    Files.writeString(project.resolve("composer.json"), "{\"name\": \"acme/app\", \"scripts\": {\"test\": \"echo tested\"}}");
    assertEquals(List.of("run-script"), shellComplete(project, "composer", "ru"));
    // composer lists the scripts of composer.json among its commands
    assertEquals(List.of("test"), shellComplete(project, "composer", "te"));
  }

  @Test
  void artisanQueueWorkSuggestsTheConnectionsOfConfigQueue(@TempDir Path project) throws Exception {
    Files.writeString(project.resolve("artisan"), """
      <?php
      echo "Warning: no .env\\n", json_encode(['commands' => [['name' => 'queue:work', 'description' => 'Work the queue',
        'definition' => ['arguments' => ['connection' => ['name' => 'connection', 'is_required' => false]],
                         'options' => ['queue' => ['name' => '--queue', 'shortcut' => '', 'description' => 'The queues', 'is_value_required' => true]]]]]]);
      """);
    Files.createDirectory(project.resolve("config"));
    Files.writeString(project.resolve("config/queue.php"),
                      "<?php\nreturn ['default' => 'sync', 'connections' => ['sync' => [], 'redis' => ['driver' => 'redis']]];\n");
    assertEquals(List.of("queue:work"), shellComplete(project, "php", "artisan", "qu"));
    assertEquals(List.of("sync", "redis"), shellComplete(project, "php", "artisan", "queue:work", ""));
  }

  @Test
  void wordsTheSpecsDoNotKnowGetNoSuggestions(@TempDir Path project) throws Exception {
    Files.writeString(project.resolve("composer.json"), "{\"name\": \"acme/app\"}");
    assertEquals(List.of(), shellComplete(project, "composer", "no-such-command", ""));
    assertEquals(List.of(), shellComplete(project, "no-such-program", ""));
  }

  private static List<String> shellComplete(Path project, String... words) throws Exception {
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    List<String> args = new ArrayList<>(List.of("shellComplete", project.toString()));
    args.addAll(List.of(words));
    try {
      assertEquals(0, Main.INSTANCE.run(args));
    }
    finally {
      System.setOut(stdout);
    }
    return out.toString().lines()
      .filter(line -> !line.startsWith("loaded plugin") && !line.startsWith("opened project") && !line.startsWith("ran activity")).toList();
  }
}
