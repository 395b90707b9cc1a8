package com.jetbrains.php.lang;

import com.jetbrains.php.HostCommand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Typing into PHP files through the host's `typed` command and the registered PHP typed handler. */
class PhpTypedHandlerTest {
  /** The file's text after the character is typed at the caret (marked by "|"), and where the caret ended. */
  private static String type(Path folder, String text, char c) throws Exception {
    // The "|" marks the caret. It is removed from the file text, and its index becomes the caret
    // offset sent to the host.
    Path file = Files.writeString(folder.resolve("t.php"), text.replace("|", ""));
    List<String> lines = HostCommand.lines("typed", file.toString(), String.valueOf(text.indexOf('|')), String.valueOf(c));
    // The host's last output line reports the caret. It is appended to the file text so one
    // comparison checks both.
    return Files.readString(file) + lines.get(lines.size() - 1);
  }

  @Test
  void semicolonMovesPastTheCallsParenAndASpaceCompletesAOneLineDocComment(@TempDir Path folder) throws Exception {
    // Lines and columns are 1-based: after "f(1);" the caret is at column 6, just past the
    // semicolon.
    assertEquals("<?php\nf(1);\n$x = 1;\ncaret at 2:6", type(folder, "<?php\nf(1|)\n$x = 1;\n", ';'));
    assertEquals("<?php\n/** @var  $x */\n$x = 1;\ncaret at 2:10", type(folder, "<?php\n/**|\n$x = 1;\n", ' '));
  }
}
