/*
 * Runs the PHP formatter, mostly through the main entry's "format" command on a temporary file,
 * whose exit code is 0 on success and 1 for an unknown style. Tests that change code style
 * settings instead open the project, edit the settings of the PSI file, build the formatting model
 * directly and compare the returned text. Several tests format twice to show that formatted output
 * stays as it is.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.application.options.CodeStyle;
import com.intellij.formatting.FormatterImpl;
import com.intellij.formatting.FormattingContext;
import com.intellij.idea.Main;
import com.intellij.lang.LanguageFormatting;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.formatter.phpdoc.PhpDocFormatPreprocessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpFormatterTest {
  @Test
  void formatFixesSpacingAndIndentation(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("a.php"), "<?php\nfunction f($a){\nif($a){\nreturn $a+1;\n}\n\n\n\nreturn 0;\n}\n");
    assertEquals(0, Main.INSTANCE.run(List.of("format", file.toString())));
    // Each level indents by four spaces, and the four blank lines before "return 0" come out as
    // two.
    assertEquals("<?php\nfunction f($a) {\n    if ($a) {\n        return $a + 1;\n    }\n\n\n    return 0;\n}\n", Files.readString(file));
  }

  @Test
  void methodsAreSeparatedByTheBlankLinesTheStyleAsks(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("a.php"), "<?php\nclass A {\nprivate $a;\nfunction f() {}\nfunction g() {}\n}\n");
    // A blank line follows the opening tag and separates each member, and each empty method body
    // is split over two lines.
    String expected = "<?php\n\nclass A {\n    private $a;\n\n    function f() {\n    }\n\n    function g() {\n    }\n}\n";
    assertEquals(0, Main.INSTANCE.run(List.of("format", file.toString())));
    assertEquals(expected, Files.readString(file));
    // A second run over formatted text must change nothing.
    assertEquals(0, Main.INSTANCE.run(List.of("format", file.toString())));
    assertEquals(expected, Files.readString(file));
  }

  @Test
  void preFormatStepsRunAndHeredocLinesAreKept(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("a.php"), "<?php\nIF($a){\n$x=ARRAY(1,ARRAY(2),array());\n$s=<<<EOT\n  keep   this\n  EOT;\n}\n");
    assertEquals(0, Main.INSTANCE.run(List.of("format", file.toString())));
    // Keywords come out in lower case, and every array() call, nested and empty ones included,
    // turns into the short [] form, while the heredoc's lines and its closing marker keep their
    // spacing.
    assertEquals("<?php\nif ($a) {\n    $x = [1, [2], []];\n    $s = <<<EOT\n  keep   this\n  EOT;\n}\n", Files.readString(file));
  }

  @Test
  void codeStyleOptionsAreHonoured(@TempDir Path folder) throws Exception {
    Path path = Files.writeString(folder.resolve("a.php"), "<?php\nswitch ($a) {\ncase 1:\n$o->m(1);\n}\n");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(path.toString()));
    CodeStyleSettings settings = CodeStyle.getSettings(file);
    // Both settings are changed on the settings object of this file, one common and one
    // PHP-specific, before the model is built from it.
    settings.getCommonSettings(PhpLanguage.INSTANCE).INDENT_CASE_FROM_SWITCH = false;
    settings.getCustomSettings(PhpCodeStyleSettings.class).SPACES_AROUND_ARROW = false;
    // The formatted text is returned as a string and compared, so the file's own text is not read
    // back.
    String formatted = FormatterImpl.format(LanguageFormatting.INSTANCE.forContext(file).createModel(FormattingContext.create(file)),
                                            file.getText(), settings.OTHER_INDENT_OPTIONS);
    // "case 1:" stays at column 0 because the case indent is off, its body is still indented by
    // four, and "->" gets no spaces.
    assertEquals("<?php\nswitch ($a) {\ncase 1:\n    $o->m(1);\n}\n", formatted);
  }

  @Test
  void predefinedStyleIsAppliedBeforeFormatting(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("a.php"), "<?php\nclass A {\nfunction f($a) {\nreturn (int) $a;\n}\n}\n");
    assertEquals(0, Main.INSTANCE.run(List.of("format", file.toString(), "--style", "Symfony2")));
    // The Symfony2 style adds a blank line after the tag, puts the braces of the class and the
    // method on lines of their own, and removes the space after the cast.
    assertEquals("<?php\n\nclass A\n{\n    function f($a)\n    {\n        return (int)$a;\n    }\n}\n", Files.readString(file));
  }

  @Test
  void unknownStyleIsRefused(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("a.php"), "<?php\nclass A {}\n");
    // An unknown style name gives exit code 1, and the file is not rewritten.
    assertEquals(1, Main.INSTANCE.run(List.of("format", file.toString(), "--style", "Nope")));
    assertEquals("<?php\nclass A {}\n", Files.readString(file));
  }

  @Test
  void docCommentParametersGetABlankLineBeforeThem(@TempDir Path folder) throws Exception {
    String body = "function add($a) {\n    return $a;\n}\n";
    Path file = Files.writeString(folder.resolve("a.php"), "<?php\n/**\n * Adds.\n * @return int\n * @param int $a\n */\n" + body);
    assertEquals(0, Main.INSTANCE.run(List.of("format", file.toString())));
    // Only a bare " *" line is added before "@param", and the tags keep the order they were
    // written in.
    assertEquals("<?php\n/**\n * Adds.\n * @return int\n *\n * @param int $a\n */\n" + body, Files.readString(file));
  }

  @Test
  void docCommentWithApostrophesIsLeftAsItIs(@TempDir Path folder) throws Exception {
    // The code is already in formatted shape, with apostrophes in the description and in the
    // parameter's text, and the output must equal the input.
    String code = "<?php\n\nclass Box {\n    /**\n     * All descendants' constructors should call this\n     *\n" +
                  "     * @param string $name The box's name\n     */\n    function __construct($name) {\n    }\n}\n";
    Path file = Files.writeString(folder.resolve("a.php"), code);
    assertEquals(0, Main.INSTANCE.run(List.of("format", file.toString())));
    assertEquals(code, Files.readString(file));
  }

  @Test
  void docCommentTagsAreSortedByTheirWeights(@TempDir Path folder) throws Exception {
    Path path = Files.writeString(folder.resolve("a.php"), "<?php\n/**\n * @throws E\n * @return int\n * @param int $a\n */\nfunction f($a) {}\n");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(path.toString()));
    PhpCodeStyleSettings settings = CodeStyle.getSettings(file).getCustomSettings(PhpCodeStyleSettings.class);
    // Sorting is on and blank lines around parameters are off, so the sorted tags come out with no
    // blank line between them.
    settings.SORT_PHPDOC_ELEMENTS = true;
    settings.PHPDOC_BLANK_LINES_AROUND_PARAMETERS = false;
    // The doc preprocessor runs on the whole file before the model is built, so both the model and
    // file.getText() see its result.
    new PhpDocFormatPreprocessor().process(file.getNode(), file.getTextRange());
    String formatted = FormatterImpl.format(LanguageFormatting.INSTANCE.forContext(file).createModel(FormattingContext.create(file)),
                                            file.getText(), CodeStyle.getSettings(file).OTHER_INDENT_OPTIONS);
    // The tags come out as @param, @return, @throws, and the empty body "{}" is split over two
    // lines.
    assertEquals("<?php\n/**\n * @param int $a\n * @return int\n * @throws E\n */\nfunction f($a) {\n}\n", formatted);
  }

  @Test
  void heredocIsIndentedUnderItsStatementWhereTheStyleAsks(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("a.php"), "<?php\nfunction f() {\n    $s = <<<EOT\nhello\n  world\nEOT;\n    return $s;\n}\n");
    assertEquals(0, Main.INSTANCE.run(List.of("format", file.toString(), "--style", PhpBundle.message("php.codestyle.per.2.title"))));
    // The heredoc's lines and its closing marker move to eight spaces, four past the statement,
    // and "world" keeps its two extra spaces over "hello".
    assertEquals("<?php\n\nfunction f()\n{\n    $s = <<<EOT\n        hello\n          world\n        EOT;\n    return $s;\n}\n", Files.readString(file));
  }

  @Test
  void listsAndConditionsOverSeveralLinesStandOneContinuationIndentPastTheLineThatOpensThem(@TempDir Path folder) throws Exception {
    // Braces sit on their own lines, argument lists and conditions run over several lines, and a
    // one-line doc comment is too long for one line.
    String code = """
        <?php
        trait Greets
        {
            public function hi(): string
            {
                return 'hi';
            }
        }

        class Cache
        {
            use Greets;

            /** @var array{issues?: string, forum?: string, wiki?: string, source?: string, email?: string, irc?: string, docs?: string} */
            private array $support = [];

            public function __construct(
                private bool $readOnly,
                private string $root
            ) {
            }

            public function enabled(): bool
            {
                if (
                    !$this->readOnly
                    && (
                        !is_dir($this->root)
                        || !is_writable($this->root)
                    )
                ) {
                    return false;
                }
                $message = sprintf(
                    '%s of %s bytes',
                    $this->root,
                    trim(
                        $this->root,
                        '/'
                    )
                );
                echo $message;
                return true;
            }
        }
        """;
    // Under the default style, braces join their line, and each line of a list or condition stands
    // eight spaces past the line that opens it: "!$this->readOnly" sits at 16 under "if (" at 8,
    // and "!is_dir" at 24 under "&& (" at 16. The long @var comment is opened out and wrapped,
    // with the wrapped rest aligned under the type after @var.
    String expected = """
        <?php

        trait Greets {
            public function hi(): string {
                return 'hi';
            }
        }

        class Cache {
            use Greets;

            /**
             * @var array{issues?: string, forum?: string, wiki?: string, source?: string, email?: string, irc?: string, docs?:
             *      string}
             */
            private array $support = [];

            public function __construct(
                    private bool $readOnly,
                    private string $root
            ) {
            }

            public function enabled(): bool {
                if (
                        !$this->readOnly
                        && (
                                !is_dir($this->root)
                                || !is_writable($this->root)
                        )
                ) {
                    return false;
                }
                $message = sprintf(
                        '%s of %s bytes',
                        $this->root,
                        trim(
                                $this->root,
                                '/'
                        )
                );
                echo $message;
                return true;
            }
        }
        """;
    // PSR-12 puts the braces of a class and a method on their own line, the rest comes out the same
    String psr12 = "<?php\n" + expected.substring("<?php\n".length()).replaceAll("(?m)^( *)([^\\s)].*) \\{$", "$1$2\n$1{");
    // The psr12 text splits each line that ends in " {" and whose first non-space character is not
    // ")": "class Cache {" becomes "class Cache" and "{" at the same indent, while the ") {" of
    // the constructor and of the if keeps its brace.
    for (List<String> style : List.of(List.<String>of(), List.of("--style", "PSR12"))) {
      // The unformatted code is written again for each style, so the second style does not start
      // from the first one's output.
      Path file = Files.writeString(folder.resolve("a.php"), code);
      for (int pass = 0; pass < 2; pass++) {
        assertEquals(0, Main.INSTANCE.run(Stream.concat(Stream.of("format", file.toString()), style.stream()).toList()));
        assertEquals(style.isEmpty() ? expected : psr12, Files.readString(file));
      }
    }
  }
}
