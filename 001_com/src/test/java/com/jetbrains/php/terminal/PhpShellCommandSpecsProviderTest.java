/*
 * Runs the host's shellComplete command in a temporary project folder and checks the suggestions
 * it prints, one per line. The last word is the prefix being completed, and an empty word asks for
 * every value at that point. The cases cover composer commands and the scripts of composer.json,
 * and artisan commands. They also cover queue connections read from config/queue.php, project
 * model names, and words the specs do not know.
 */
package com.jetbrains.php.terminal;

import com.jetbrains.php.HostCommand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpShellCommandSpecsProviderTest {
  @Test
  void composerSuggestsItsCommandsAndTheProjectsScripts(@TempDir Path project) throws Exception {
    // composer.json declares one script, test, which is offered next to composer's own commands.
    Files.writeString(project.resolve("composer.json"), "{\"name\": \"acme/app\", \"scripts\": {\"test\": \"echo tested\"}}");
    // Of the commands offered, only run-script starts with ru.
    assertEquals(List.of("run-script"), shellComplete(project, "composer", "ru"));
    // composer lists the scripts of composer.json among its commands
    assertEquals(List.of("test"), shellComplete(project, "composer", "te"));
  }

  @Test
  void artisanSuggestsQueueConnectionsOfConfigQueueAndTheProjectsModels(@TempDir Path project) throws Exception {
    // The artisan script prints a warning line before its JSON, and the commands are still
    // suggested. Each listed command has one argument and one option that takes a value:
    // connection for queue:work and model for make:controller.
    Files.writeString(project.resolve("artisan"), """
      <?php
      $command = fn($name, $argument, $option) => ['name' => $name, 'description' => $name, 'definition' => [
        'arguments' => [$argument => ['name' => $argument, 'is_required' => false]],
        'options' => [$option => ['name' => "--$option", 'shortcut' => '', 'description' => $option, 'is_value_required' => true]]]];
      echo "Warning: no .env\n", json_encode(['commands' => [$command('queue:work', 'connection', 'queue'),
                                                             $command('make:controller', 'name', 'model')]]);
      """);
    Files.createDirectories(project.resolve("config"));
    // The expected connections follow the order of the connections array, sync then redis.
    Files.writeString(project.resolve("config/queue.php"),
                      "<?php\nreturn ['default' => 'sync', 'connections' => ['sync' => [], 'redis' => ['driver' => 'redis']]];\n");
    Files.createDirectories(project.resolve("vendor/laravel"));
    // The Eloquent base class is defined so that the project's User class has a parent to extend.
    Files.writeString(project.resolve("vendor/laravel/Model.php"), "<?php\nnamespace Illuminate\\Database\\Eloquent;\nabstract class Model {}\n");
    Files.createDirectories(project.resolve("app"));
    Files.writeString(project.resolve("app/User.php"), "<?php\nnamespace App;\nclass User extends \\Illuminate\\Database\\Eloquent\\Model {}\n");
    assertEquals(List.of("queue:work"), shellComplete(project, "php", "artisan", "qu"));
    assertEquals(List.of("sync", "redis"), shellComplete(project, "php", "artisan", "queue:work", ""));
    // an Eloquent model of the project (not of vendor/) is the value of --model
    assertEquals(List.of("User"), shellComplete(project, "php", "artisan", "make:controller", "--model", ""));
  }

  @Test
  void wordsTheSpecsDoNotKnowGetNoSuggestions(@TempDir Path project) throws Exception {
    Files.writeString(project.resolve("composer.json"), "{\"name\": \"acme/app\"}");
    // An unknown subcommand and an unknown program both print no lines at all.
    assertEquals(List.of(), shellComplete(project, "composer", "no-such-command", ""));
    assertEquals(List.of(), shellComplete(project, "no-such-program", ""));
  }

  private static List<String> shellComplete(Path project, String... words) throws Exception {
    // The arguments are the command name, the project folder, then the typed words in order.
    List<String> args = new ArrayList<>(List.of("shellComplete", project.toString()));
    args.addAll(List.of(words));
    return HostCommand.lines(args);
  }
}
