/*
 * Each test writes PHP into a temporary folder, runs a host command on it, and compares either the
 * printed lines or the rewritten file. The run helper splits a command's output into lines. The
 * enter helper joins the file's new text with the command's final caret report. Offsets passed to
 * the commands are character offsets into the written text, many of them computed with indexOf on
 * the same string that was written.
 */
package com.jetbrains.php.lang;

import com.jetbrains.php.HostCommand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The editor's jobs on PHP files through the host's commands: which parse errors are shown, what Enter does, the
 * type of an expression, what a paste inserts, the gutter's markers,
 * parameter info, completing a statement. */
class PhpEditorTest {
  /** The lines the command printed. */
  static List<String> run(String... args) {
    // HostCommand.output gives the command's whole printed text; lines() splits it at any line
    // break.
    return HostCommand.output(args).lines().toList();
  }

  @Test
  void parseErrorsOfPhpCodeAreShown(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("a.php"), "<?php\nfunction f( {}\n");
    // Only ERROR lines are kept, because highlight also prints the coloured tokens; both errors
    // sit at 2:13, the { that comes where the first parameter should be.
    assertEquals(List.of("2:13-2:13 ERROR: Parameter name expected", "2:13-2:13 ERROR: ')' expected"),
                 run("highlight", file.toString()).stream().filter(line -> line.contains("ERROR")).toList());
  }

  /** The file's text after Enter at the caret (marked by "|"), and where the caret ended. */
  private static String enter(Path folder, String text) throws Exception {
    // The marker is removed before writing, so its index in the marked text is exactly the caret
    // offset in the written file.
    Path file = Files.writeString(folder.resolve("e.php"), text.replace("|", ""));
    List<String> lines = run("enter", file.toString(), String.valueOf(text.indexOf('|')));
    return Files.readString(file) + lines.get(lines.size() - 1);
  }

  @Test
  void enterInADocCommentContinuesItAndClosesANewOne(@TempDir Path folder) throws Exception {
    // Enter before "he" splits the @param line, the rest goes on a new line started with " * ",
    // and the caret ends at 4:4, right after that prefix.
    assertEquals("<?php\n/**\n * @param int $a t\n * he value\n */\ncaret at 4:4",
                 enter(folder, "<?php\n/**\n * @param int $a t|he value\n */\n"));
    assertEquals("<?php\n/**\n * \n */\ncaret at 3:4", enter(folder, "<?php\n/**|\n"));
  }

  @Test
  void docCommentsGiveTheirReadersInlineTagsTypeNamesAnUnclosedStartAndTheirEnd(@TempDir Path folder) throws Exception {
    // {@inheritDoc} goes to the documented parent method, past the undocumented one between
    String code = "<?php\nclass A {\n    /** Says hello. */\n    function hi() {}\n}\nclass B extends A { function hi() {} }\n" +
                  "class C extends B {\n    /**\n     * {@inheritDoc}\n     */\n    function hi() {}\n}\n";
    Path file = Files.writeString(folder.resolve("c.php"), code);
    // The offset is one past the @ of @inheritDoc, inside the tag; the target is A::hi at 4:14 of
    // c.php, and B::hi, which has no doc, is passed over.
    assertEquals(List.of("c.php:4:14: function hi() {}"),
                 HostCommand.lines("goto", file.toString(), String.valueOf(code.indexOf("@inheritDoc") + 1)));
    // a class named in a @var tag is renamed there too
    Path greeter = Files.writeString(folder.resolve("Greeter.php"), "<?php\nclass Greeter {}\nclass Loud extends Greeter {}\n");
    Path main = Files.writeString(folder.resolve("main.php"), "<?php\n/** @var Greeter $g */\n$g = new Greeter();\n");
    // Offset 12 is the G of Greeter after "<?php\nclass "; the rename also changes the file's name
    // to Welcomer.php, as the read below shows.
    run("rename", greeter.toString(), "12", "Welcomer");
    assertEquals("<?php\n/** @var Welcomer $g */\n$g = new Welcomer();\n", Files.readString(main));
    assertEquals("<?php\nclass Welcomer {}\nclass Loud extends Welcomer {}\n", Files.readString(folder.resolve("Welcomer.php")));
    // Enter after an unclosed /** closes it and writes the method's doc
    assertEquals("<?php\nclass D {\n    /**\n     * @param int $a\n     *\n     * @return int\n     */\n" +
                 "    function f(int $a): int { return $a; }\n}\n",
                 enter(folder, "<?php\nclass D {\n    /**|\n    function f(int $a): int { return $a; }\n}\n").replaceFirst("caret at .*$", ""));
    // the code after a one-line doc comment is coloured as code
    Path one = Files.writeString(folder.resolve("o.php"), "<?php\n/** Says hello. */\nclass Greeter {}\n");
    // containsAll allows other highlight lines; these two give the ranges of the class keyword and
    // the class name on the row after the doc comment.
    assertTrue(run("highlight", one.toString())
                 .containsAll(List.of("3:1-3:6 PHP_KEYWORD \"class\"", "3:7-3:14 PHP_IDENTIFIER \"Greeter\"")));
  }

  @Test
  void enterInALineCommentContinuesTheComment(@TempDir Path folder) throws Exception {
    // Enter after "# one " puts two on a new line started with "# ", drops the trailing space
    // before the caret, and leaves the caret at 3:3.
    assertEquals("<?php\n# one\n# two\n$a = 1;\ncaret at 3:3", enter(folder, "<?php\n# one |two\n$a = 1;\n"));
  }

  @Test
  void typeOfACallIsResolvedThroughTheCalledMethod(@TempDir Path folder) throws Exception {
    String code = "<?php\nclass A { function f(): int { return 1; } }\n$x = (new A())->f();\n";
    Path file = Files.writeString(folder.resolve("t.php"), code);
    // lastIndexOf picks the f() of the call on the last row, not the f( of the declaration.
    List<String> lines = run("type", file.toString(), String.valueOf(code.lastIndexOf("f()")));
    // The output names the call with its type and, indented below, the signature it resolved
    // through, method f of class A, with the type that gave.
    assertTrue(lines.containsAll(List.of("(new A())->f(): int", "  #M#C\\A.f -> int")), lines.toString());
    // Offset 3 falls inside the <?php tag, where there is no expression; the last line is then the
    // message key between exclamation marks.
    List<String> none = run("type", file.toString(), "3");
    assertEquals("!no.expression.found!", none.get(none.size() - 1));
  }

  @Test
  void pastedPhpTagsAreDroppedInPhpCodeAndKeptInHtml(@TempDir Path folder) throws Exception {
    Path code = Files.writeString(folder.resolve("p.php"), "<?php\n$a = 1;\n");
    // Offset 13 is the end of "$a = 1;"; in PHP code the pasted <?php and ?> are dropped and the
    // text between them goes in with its spaces.
    run("paste", code.toString(), "13", "<?php echo 2; ?>");
    assertEquals("<?php\n$a = 1; echo 2; \n", Files.readString(code));
    Path html = Files.writeString(folder.resolve("h.php"), "<p>x</p>\n");
    // Offset 3 is right after <p>, in HTML, so the pasted tags are kept whole.
    run("paste", html.toString(), "3", "<?php echo 2; ?>");
    assertEquals("<p><?php echo 2; ?>x</p>\n", Files.readString(html));
  }

  @Test
  void linesPastedIntoADocCommentContinueItsAsterisks(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("d.php"), "<?php\n/**\n * Does it.\n */\nfunction f() {}\n");
    // Offset 13 is the D of Does, after " * "; each pasted line after the first gets " * " before
    // it, and a leading "  *" of its own is dropped.
    run("paste", file.toString(), "13", "one\n  * two\nthree ");
    assertEquals("<?php\n/**\n * one\n *  two\n * three Does it.\n */\nfunction f() {}\n", Files.readString(file));
  }

  @Test
  void markersShowWhatAClassOrMemberExtendsOverridesAndIsOverriddenBy(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("m.php"), """
      <?php
      interface Shape { function area(): float; }
      class Base implements Shape { function area(): float { return 0; } protected $n = 1; }
      class Square extends Base { function area(): float { return 4; } protected $n = 2; private function n() {} }
      """);
    // Each line is line:column of a marker and its tooltip; Base's area carries two markers at one
    // spot, and Square's private n() gets none.
    assertEquals(List.of("2:11: Is; implemented by 'Base'; implemented by 'Square'",
                         "2:28: Is; implemented in class 'Base'; implemented in class 'Square'",
                         "3:7: Is; extended by 'Square'",
                         "3:40: Is; overridden in class 'Square'",
                         "3:40: Implements method in interface 'Shape'",
                         "3:78: Is; overridden in class 'Square'",
                         "4:38: Overrides method in class 'Base'; Implements method in interface 'Shape'",
                         "4:76: Overrides field in class 'Base'",
                         "8 markers"),
                 run("markers", file.toString()).stream().filter(line -> line.matches("\\d+:\\d+: .*|\\d+ markers")).toList());
  }

  @Test
  void parameterInfoHighlightsTheArgumentAtTheCaret(@TempDir Path folder) throws Exception {
    String code = "<?php\nfunction greet(string $name, int $times = 1) {}\ngreet(\"a\", 2);\nclass P { function __construct(int $x, ...$rest) {} }\nnew P(1, 2, 3);\n";
    Path file = Files.writeString(folder.resolve("q.php"), code);
    // One past the opening quote of "a", inside the first argument, so $name is the bracketed
    // parameter.
    List<String> first = run("params", file.toString(), String.valueOf(code.indexOf("\"a\"") + 1));
    assertEquals("[string $name], int $times = 1", first.get(first.size() - 1));
    // indexOf(", 2)") + 2 lands on the 2, in the second argument.
    List<String> second = run("params", file.toString(), String.valueOf(code.indexOf(", 2)") + 2));
    assertEquals("string $name, [int $times = 1]", second.get(second.size() - 1));
    // The third argument of new P falls to the variadic ...$rest.
    List<String> variadic = run("params", file.toString(), String.valueOf(code.indexOf("3)")));
    assertEquals("int $x, [...$rest]", variadic.get(variadic.size() - 1));
    // Offset 2 is inside the <?php tag, away from any call.
    List<String> none = run("params", file.toString(), "2");
    assertEquals("no parameter info at 2", none.get(none.size() - 1));
  }

  @Test
  void completeStatementClosesTheCallAndEndsTheStatement(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("s.php"), "<?php\nfoo(1, 2\n");
    // Offset 14 is the end of "foo(1, 2"; the command adds ")" and ";" and reports the caret after
    // them at 2:11.
    List<String> lines = run("statement", file.toString(), "14");
    assertEquals("<?php\nfoo(1, 2);\n", Files.readString(file));
    assertEquals("caret at 2:11", lines.get(lines.size() - 1));
    Path complete = Files.writeString(folder.resolve("c.php"), "<?php\n$x = 1;\n");
    // Offset 13 is the end of the already complete "$x = 1;", so the command reports that there is
    // nothing to complete.
    List<String> none = run("statement", complete.toString(), "13");
    assertEquals("no statement to complete at 13", none.get(none.size() - 1));
  }

  @Test
  void importsTernaryChainsBodiesMemberCallsAndCallChainsHaveTheShapesTheirReadersTake(@TempDir Path folder) throws Exception {
    // a function or constant import names a function or constant, not a class
    String lib = "<?php\nnamespace Tools;\nconst LEVEL = 3;\nfunction shout(string $s): string { return $s; }\n";
    Path libFile = Files.writeString(folder.resolve("lib.php"), lib);
    Files.writeString(folder.resolve("app.php"), "<?php\nuse function Tools\\shout;\nuse const Tools\\LEVEL;\necho shout('hi'), LEVEL;\n");
    // a ternary chain without parentheses nests in the false branch, which both fixes read
    Path ternary = Files.writeString(folder.resolve("t.php"), "<?php\nfunction bad($a, $b) { return $a ? 1 : $b ? 2 : 3; }\n");
    // inspect over the whole folder prints one line per problem, as file:line: [inspection]
    // message with its fixes; unresolved message keys appear between exclamation marks.
    List<String> problems = HostCommand.lines("inspect", folder.toString());
    // shout and LEVEL come in through use function and use const, so no undefined-class problem
    // may be reported for them.
    assertTrue(problems.stream().noneMatch(line -> line.contains("PhpUndefinedClassInspection")), problems.toString());
    assertTrue(problems.contains("t.php:2: [PhpNestedTernaryExpressionUsageInspection] !inspection.nested.ternary.expression! (fixes: " +
                                 "!quickfix.replace.nested.ternary.expression!, !quickfix.replace.nested.ternary.expression!)"), problems.toString());
    String shout = String.valueOf(lib.indexOf("shout"));
    // The offset of shout in its declaration in lib.php; both the import and the call are listed,
    // followed by the count.
    assertEquals(List.of("usages of !function2! shout:", "app.php:2:20: use function Tools\\shout;", "app.php:4:6: echo shout('hi'), LEVEL;",
                         "2 usages"), HostCommand.lines("usages", libFile.toString(), shout));
    // With --no-imports only the call is left, as the first line after the heading.
    assertEquals("app.php:4:6: echo shout('hi'), LEVEL;", HostCommand.lines("usages", libFile.toString(), shout, "--no-imports").get(1));
    // Applies the nested-ternary fix to the folder; the expected text has the first ternary, $a ?
    // 1 : $b, wrapped in parentheses.
    run("inspect", folder.toString(), "--fix", "PhpNestedTernaryExpressionUsageInspection");
    assertEquals("<?php\nfunction bad($a, $b) { return ($a ? 1 : $b) ? 2 : 3; }\n", Files.readString(ternary));
    // completing a statement in a function's body leaves the body as it was
    Path body = Files.writeString(folder.resolve("s.php"), "<?php\nfunction f($a) {\n    foo($a\n}\n");
    // Offset 33 is right after "foo($a" in the body; the call gets its ")" and ";" while the
    // closing brace stays where it was.
    run("statement", body.toString(), "33");
    assertEquals("<?php\nfunction f($a) {\n    foo($a);\n}\n", Files.readString(body));
    // a method call's parameter info and the types along a chain of calls, of a method returning static too
    String code = "<?php\nnamespace Shop;\nclass Cart {\n    function add(string $item, int $n = 1): Cart { return $this; }\n" +
                  "    function total(): int { return 1; }\n    function again(): static { return $this; }\n}\n$cart = new Cart();\n" +
                  "$two = $cart->add(\"a\")->add(\"b\");\n$sum = (new Cart())->add(\"c\")->total();\n$three = (new Cart())->again()->again();\n";
    Path cart = Files.writeString(folder.resolve("cart.php"), code);
    // Inside "a", the first argument of the first add call on $cart.
    List<String> params = run("params", cart.toString(), String.valueOf(code.indexOf("\"a\"") + 1));
    assertEquals("[string $item], int $n = 1", params.get(params.size() - 1));
    // After two chained add calls the variable's type is the class fully qualified with its
    // namespace.
    assertTrue(run("type", cart.toString(), String.valueOf(code.indexOf("$two") + 1)).contains("$two: \\Shop\\Cart"));
    // At add("c") the output lists the type of each call along the chain, ending with the int of
    // total().
    List<String> chain = run("type", cart.toString(), String.valueOf(code.indexOf("add(\"c\")") + 1));
    assertTrue(chain.containsAll(List.of("(new Cart())->add(\"c\"): \\Shop\\Cart", "(new Cart())->add(\"c\")->total(): int")), chain.toString());
    // again is declared to return static; after two calls the variable still resolves to
    // \Shop\Cart.
    List<String> again = run("type", cart.toString(), String.valueOf(code.indexOf("$three") + 1));
    assertTrue(again.contains("$three: \\Shop\\Cart"), again.toString());
  }
}
