package com.jetbrains.php;

import com.intellij.idea.Main;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Runs a host command as the launcher does and gives what it printed; the command must end with exit code 0. */
public final class HostCommand {
  private HostCommand() {
  }

  /** Everything the command printed. */
  public static String output(List<String> args) {
    // The real stream is kept, so the finally block can restore it even when the command or the
    // exit-code assertion fails.
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Autoflush makes every println reach the buffer before it is read.
    System.setOut(new PrintStream(buffer, true));
    try {
      assertEquals(0, Main.INSTANCE.run(args));
    }
    finally {
      System.setOut(out);
    }
    return buffer.toString();
  }

  public static String output(String... args) {
    return output(List.of(args));
  }

  /** The lines the command printed after the project was opened. */
  public static List<String> lines(List<String> args) {
    // Drops the host's own start-up lines, so only the command's output is compared.
    return output(args).lines()
      .filter(line -> !line.startsWith("loaded plugin") && !line.startsWith("opened project") && !line.startsWith("ran activity"))
      .toList();
  }

  public static List<String> lines(String... args) {
    return lines(List.of(args));
  }
}
