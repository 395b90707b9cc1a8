/*
 * Runs the host's slice command on small PHP files and checks the slice tree it prints. A helper
 * writes a fixed script and passes the character offset of a chosen text as the start point. It
 * keeps only the node lines, where each level of the tree is indented two more spaces.
 */
package com.jetbrains.php.slicer;

import com.jetbrains.php.HostCommand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The data-flow slice of a PHP expression (`slice`): where its value comes from, and where it goes. */
class PhpSliceTest {
  /**
   * Offsets are looked up in this exact text, so it must match what is written to the file; for
   * example "$c;" first occurs in the echo line, since the assignment line has "$c " instead.
   */
  private static final String CODE = "<?php\nfunction twice($n) { return $n * 2; }\n$a = 1;\n$b = twice($a);\n$c = $b;\necho $c;\n";

  private static List<String> slice(Path folder, String at, String... options) throws Exception {
    Path file = Files.writeString(folder.resolve("s.php"), CODE);
    // The third argument is the offset of the first occurrence of at in CODE, so at must be chosen
    // to be unique enough to land on the intended expression.
    List<String> args = new java.util.ArrayList<>(List.of("slice", file.toString(), String.valueOf(CODE.indexOf(at))));
    // Extra options such as --forward follow the offset.
    args.addAll(List.of(options));
    // each node: its line number and line, then where it stands (PhpBundle's "in.0", whose text is not in the first commit)
    return HostCommand.lines(args).stream().filter(line -> line.endsWith("!in.0!")).map(line -> line.replace("!in.0!", "")).toList();
  }

  @Test
  void backwardSliceFollowsAssignmentsAndReturnValues(@TempDir Path folder) throws Exception {
    // Going backward from $c, each deeper level is where the value came from: $c from $b, $b from
    // the call, and the call from the function's return.
    assertEquals(List.of("6 \u2009echo $c;", "  5 \u2009$c = $b;", "    4 \u2009$b = twice($a);", "      2 \u2009function twice($n) { return $n * 2; }"),
                 slice(folder, "$c;"));
  }

  @Test
  void aStringLiteralHasNoValuesFlowingToIt(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("t.php"), "<?php\n$s = 'text';\n");
    // Offset 13 lies inside the literal: "<?php\n" takes 0 to 5, "$s = " takes 6 to 10, the quote
    // is at 11, so 13 is the e of 'text'; the last output line states that nothing can be sliced
    // there.
    List<String> lines = HostCommand.lines("slice", file.toString(), "13");
    assertEquals("nothing to slice at 13", lines.get(lines.size() - 1));
  }

  @Test
  void forwardSliceFollowsArgumentsIntoParametersAndEndsAtTheirUse(@TempDir Path folder) throws Exception {
    assertEquals(List.of("3 \u2009$a = 1;", "  4 \u2009$b = twice($a);", "    2 \u2009function twice($n) { return $n * 2; }",
                         "      2 \u2009function twice($n) { return $n * 2; }"),
                 slice(folder, "$a = 1", "--forward"));
  }
}
