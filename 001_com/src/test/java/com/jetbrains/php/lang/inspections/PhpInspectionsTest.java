/*
 * Tests for the plugin's inspections, run in two ways. The inspect helper runs the named local
 * inspections in process over a single a.php and maps each inspection to the lines, counted from
 * 1, where it reports problems. Other tests run the inspect command through HostCommand or
 * Main.INSTANCE.run, usually with --fix and an inspection name, then compare the rewritten file or
 * the printed report. Library functions and PHPUnit or Symfony classes that the code needs are
 * declared by stub files written into the same folder. One test builds a reference element and an
 * HTML composer directly to check exported result text.
 */
package com.jetbrains.php.lang.inspections;

import com.jetbrains.php.HostCommand;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.reference.PhpInspectionExtensionsFactory;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.intellij.analysis.AnalysisBundle;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ex.HTMLComposerImpl;
import com.intellij.codeInspection.reference.RefElementImpl;
import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.codeInspection.reference.RefManagerImpl;
import com.intellij.idea.Main;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.PluginTestUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpInspectionsTest {
  @Test
  void inspectCommandReportsAProblemAndItsFixChangesTheFile(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("a.php"), "<?php\n$y = 1;;\n");
    // The command prints each problem as file, line and the inspection's short name in brackets.
    // It prints each applied fix as file, line and "applied".
    String out = HostCommand.output("inspect", folder.toString(), "--fix", "PhpUnnecessarySemicolonInspection");
    assertTrue(out.contains("a.php:2: [PhpUnnecessarySemicolonInspection]"), out);
    assertTrue(out.contains("a.php:2: applied "), out);
    // The fix removes only the extra semicolon and leaves the rest of the file as it was.
    assertEquals("<?php\n$y = 1;\n", Files.readString(folder.resolve("a.php")));
  }

  @Test
  void undefinedSymbolsAreReportedDefinedOnesAreNot(@TempDir Path folder) throws Exception {
    Map<String, List<Integer>> lines = inspect(folder, """
      <?php
      class Box { public $field; public function get() {} }
      function f(Box $box) { $box->get(); $box->nothing(); echo $box->field, $box->missing; }
      f(new Box());
      new Missing();
      undefinedFunction();
      $v = 1;
      echo $v, $nope;
      """, "PhpUndefinedClassInspection", "PhpUndefinedMethodInspection", "PhpUndefinedFieldInspection",
      "PhpUndefinedFunctionInspection", "PhpUndefinedVariableInspection");
    // Each inspection reports exactly one line, so the defined members, functions and variables
    // produce no problems.
    assertEquals(Map.of("PhpUndefinedClassInspection", List.of(5), "PhpUndefinedMethodInspection", List.of(3),
                        "PhpUndefinedFieldInspection", List.of(3), "PhpUndefinedFunctionInspection", List.of(6),
                        "PhpUndefinedVariableInspection", List.of(8)), lines);
  }

  @Test
  void unusedPrivateMembersAndParametersAreReported(@TempDir Path folder) throws Exception {
    Map<String, List<Integer>> lines = inspect(folder, """
      <?php
      class Box {
          private $secret = 1;
          private $used = 2;
          public function get(int $a, $b): int { return $this->used + $a + $this->helper(); }
          private function helper(): int { return 0; }
          private function never() {}
      }
      """, "PhpUnusedPrivateFieldInspection", "PhpUnusedPrivateMethodInspection", "PhpUnusedParameterInspection");
    assertEquals(Map.of("PhpUnusedPrivateFieldInspection", List.of(3), "PhpUnusedPrivateMethodInspection", List.of(7),
                        "PhpUnusedParameterInspection", List.of(5)), lines);
  }

  @Test
  void onlyAnAssignmentToTheCountIndexIsReportedAsAnAppend(@TempDir Path folder) throws Exception {
    Map<String, List<Integer>> lines = inspect(folder, """
      <?php
      function count($value) {}
      function f(array $a) {
          $last = $a[count($a)];
          $a[count($a)] = $last;
      }
      """, "PhpArrayAppendUsingCountInspection");
    assertEquals(Map.of("PhpArrayAppendUsingCountInspection", List.of(5)), lines);
  }

  /**
   * SEPARATE_THREAD runs the test on another thread, so the 120 second limit can stop a run that
   * never finishes.
   */
  @Test
  @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void mismatchedArgumentAndReturnTypesAreReported(@TempDir Path folder) throws Exception {
    // h's int ranges are checked on its completed return type, which took for ever for a nested array
    Map<String, List<Integer>> lines = inspect(folder, """
      <?php
      function f(int $n): string { return $n; }
      function g(int $n): int { return $n; }
      f("x");
      g(1);
      function h(): array { return ['a' => ['path' => 'x']]; }
      """, "PhpParamsInspection", "PhpIncompatibleReturnTypeInspection", "PhpIntRangesMismatchInspection");
    assertEquals(Map.of("PhpParamsInspection", List.of(4), "PhpIncompatibleReturnTypeInspection", List.of(2),
                        "PhpIntRangesMismatchInspection", List.of()), lines);
  }

  @Test
  void arrayCheckedEmptyIsReportedUntilWritten(@TempDir Path folder) throws Exception {
    Map<String, List<Integer>> lines = inspect(folder, """
      <?php
      function g(array $a, array $b) {
          if (empty($a)) { foreach ($a as $x) { echo $x; } }
          if (empty($b)) { $b[] = 1; foreach ($b as $y) { echo $y; } }
          if (!empty($a)) { foreach ($a as $z) { echo $z; } }
          $c = [];
          foreach ($c as $w) { echo $w; }
      }
      """, "PhpArrayIsAlwaysEmptyInspection");
    assertEquals(Map.of("PhpArrayIsAlwaysEmptyInspection", List.of(3, 7)), lines);
  }

  @Test
  void arraySearchComparedInParenthesesBecomesInArrayOfTheSameMeaning(@TempDir Path folder) throws Exception {
    // no runtime stubs are in the build, so the file declares array_search
    String search = "<?php\nfunction array_search($needle, array $haystack) {}\n";
    // The array_search call is wrapped in its own parentheses before the strict comparison with
    // false.
    Files.writeString(folder.resolve("a.php"), search + "function f(array $a) { if ((array_search(1, $a)) === false) { echo 1; } }\n");
    // A return value of 0 from Main.INSTANCE.run means the command succeeded.
    assertEquals(0, Main.INSTANCE.run(List.of("inspect", folder.toString(), "--fix", "PhpArraySearchInBooleanContextInspection")));
    // "=== false" becomes a negated in_array call with the same arguments, and the parentheses are
    // dropped. The declaration line is left as it was.
    assertEquals(search + "function f(array $a) { if (!in_array(1, $a)) { echo 1; } }\n", Files.readString(folder.resolve("a.php")));
  }

  @Test
  void unhandledExceptionsAreReportedUntilDeclaredOrCaught(@TempDir Path folder) throws Exception {
    Map<String, List<Integer>> lines = inspect(folder, """
      <?php
      class MyException extends Exception {}
      function a() { throw new MyException(); }
      /** @throws MyException */
      function b() { throw new MyException(); }
      function c() { try { throw new MyException(); } catch (MyException $e) {} }
      function d() { try { echo 1; } catch (MyException $e) {} }
      /** @param int $x */
      function e($x) { throw new MyException(); }
      """, "PhpUnhandledExceptionInspection", "PhpRedundantCatchClauseInspection", "PhpDocMissingThrowsInspection");
    assertEquals(Map.of("PhpUnhandledExceptionInspection", List.of(3, 9), "PhpRedundantCatchClauseInspection", List.of(7),
                        "PhpDocMissingThrowsInspection", List.of(8, 8)), lines);
  }

  @Test
  void deprecatedExpectExceptionIsReplacedByItsOwnMethod(@TempDir Path folder) throws Exception {
    // The TestCase stub declares both expectException and expectWarning, so the replacement method
    // resolves. Warning gets its own stub file in the Error namespace.
    Files.writeString(folder.resolve("TestCase.php"), """
      <?php
      namespace PHPUnit\\Framework;
      class TestCase { public function expectException($c) {} public function expectWarning() {} }
      """);
    Files.writeString(folder.resolve("Warning.php"), "<?php\nnamespace PHPUnit\\Framework\\Error;\nclass Warning {}\n");
    Files.writeString(folder.resolve("t.php"), """
      <?php
      use PHPUnit\\Framework\\Error\\Warning;
      class MyTest extends \\PHPUnit\\Framework\\TestCase {
          public function testA() { $this->expectException(Warning::class); $this->expectException(\\LogicException::class); }
      }
      """);
    // The fix turns expectException(Warning::class) into expectWarning() and removes the use
    // statement, which nothing needs any more. The LogicException call is left alone.
    assertEquals(0, Main.INSTANCE.run(List.of("inspect", folder.toString(), "--fix", "PhpUnitDeprecatedExpectExceptionInspection")));
    assertEquals("""
      <?php
      class MyTest extends \\PHPUnit\\Framework\\TestCase {
          public function testA() { $this->expectWarning(); $this->expectException(\\LogicException::class); }
      }
      """, Files.readString(folder.resolve("t.php")));
  }

  @Test
  void redundantOptionalArgumentsAreRemovedUnlessReadThroughFuncGetArg(@TempDir Path folder) throws Exception {
    // g reads its second argument through func_get_arg(1), and h returns func_get_args(). Passing
    // the default 2 changes what they see, so these calls must stay as they are.
    String kept = """
      function g($a, $b = 2) { return $a + func_get_arg(1); }
      function h($a, $b = 2) { return func_get_args(); }
      g(1, 2);
      h(1, 2);
      """;
    // f(1, 2, 3) passes both defaults at the end, so it becomes f(1). In f(1, 5, 3), only the
    // trailing 3 equals its default, so it becomes f(1, 5).
    Files.writeString(folder.resolve("a.php"), "<?php\nfunction f($a, $b = 2, $c = 3) { return $a + $b + $c; }\n" +
                                               "f(1, 2, 3);\nf(1, 5, 3);\n" + kept);
    assertEquals(0, Main.INSTANCE.run(List.of("inspect", folder.toString(), "--fix", "PhpRedundantOptionalArgumentInspection")));
    assertEquals("<?php\nfunction f($a, $b = 2, $c = 3) { return $a + $b + $c; }\nf(1);\nf(1, 5);\n" + kept,
                 Files.readString(folder.resolve("a.php")));
  }

  @Test
  void setVisibilityRepeatingTheVisibilityIsReported(@TempDir Path folder) throws Exception {
    // A promoted property's modifiers are read too: $age is private with private(set), $id private and readonly.
    Map<String, List<Integer>> lines = inspect(folder, """
      <?php
      class P {
          protected protected(set) string $name = "";
          public private(set) string $other = "";
          public function __construct(private private(set) int $age, private readonly int $id) {}
      }
      $p = new P(1, 2);
      $p->id = 3;
      """, "PhpSetVisibilityCanBeRemovedInspection", "PhpReadonlyPropertyWrittenOutsideDeclarationScopeInspection");
    assertEquals(Map.of("PhpSetVisibilityCanBeRemovedInspection", List.of(3, 5),
                        "PhpReadonlyPropertyWrittenOutsideDeclarationScopeInspection", List.of(8)), lines);
  }

  @Test
  void phpUnitAndSymfonyAnnotationsBecomeAttributes(@TempDir Path folder) throws Exception {
    // These stubs declare the attribute classes in their namespaces.
    Files.writeString(folder.resolve("Test.php"), "<?php\nnamespace PHPUnit\\Framework\\Attributes;\nclass Test {}\n");
    Files.writeString(folder.resolve("Required.php"), "<?php\nnamespace Symfony\\Contracts\\Service\\Attribute;\nclass Required {}\n");
    Files.writeString(folder.resolve("a.php"), """
      <?php
      use Symfony\\Component\\Validator\\Constraints as Assert;
      class MyTest {
          /** @dataProvider provide */
          public function testA($x) {}
          /** @Route("/x") */
          public function index() {}
          /** @Route("/y")
           * Shows the index.
           */
          public function show() {}
          /** @Assert\\Length(min=3) */
          public $name;
          /** @Assert\\Length(min: 3) */
          public $code;
      }
      """);
    // The two inspections run one after the other on the same file, so the Symfony pass sees the
    // text the PHPUnit pass wrote.
    assertEquals(0, Main.INSTANCE.run(List.of("inspect", folder.toString(), "--fix", "PhpUnitAnnotationToAttributeInspection")));
    assertEquals(0, Main.INSTANCE.run(List.of("inspect", folder.toString(), "--fix", "PhpSymfonyAnnotationToAttributeInspection")));
    String text = Files.readString(folder.resolve("a.php"));
    // The @dataProvider tag becomes an attribute whose argument is the quoted method name, and a
    // use statement for the attribute class is added.
    assertTrue(text.contains("#[DataProvider('provide')]") && text.contains("use PHPUnit\\Framework\\Attributes\\DataProvider;"), text);
    assertTrue(text.contains("#[Route(\"/x\")]") && text.contains("use Symfony\\Component\\Routing\\Annotation\\Route;"), text);
    // an annotation on the first line of a longer doc comment leaves the rest of the comment
    assertTrue(text.contains("/**\n     * Shows the index.\n     */") && text.contains("#[Route(\"/y\")]"), text);
    // min=3 in the annotation becomes the named argument min: 3 in the attribute.
    assertTrue(text.contains("#[Assert\\Length(min: 3)]"), text);
    // min: 3 gives attribute text that does not parse, so that tag is left as it is
    assertTrue(text.contains("/** @Assert\\Length(min: 3) */") && !text.contains("(min=>"), text);
  }

  @Test
  void missingIncludesAndRenamedInheritedParametersAreReported(@TempDir Path folder) throws Exception {
    Files.createDirectory(folder.resolve("lib"));
    Files.writeString(folder.resolve("lib/there.php"), "<?php\n");
    Map<String, List<Integer>> lines = inspect(folder, """
      <?php
      include 'lib/there.php';
      include 'lib/missing.php';
      require_once __DIR__ . '/nodir/x.php';
      class A { public function f($name, $size) {} }
      class B extends A { public function f($title, $size) {} }
      """, "PhpIncludeInspection", "PhpParameterNameChangedDuringInheritanceInspection");
    assertEquals(Map.of("PhpIncludeInspection", List.of(3, 4), "PhpParameterNameChangedDuringInheritanceInspection", List.of(6)), lines);
  }

  @Test
  void castsOfFloatsWithAnExponentAreEvaluated(@TempDir Path folder) throws Exception {
    // 1.5e3 is 1500.0 and 2e1 is 20.0, so the casts fold to 1500 and 20.
    Files.writeString(folder.resolve("a.php"), "<?php\n$a = (int)1.5e3;\n$b = (int)2e1;\n");
    assertEquals(0, Main.INSTANCE.run(List.of("inspect", folder.toString(), "--fix", "PhpCastIsEvaluableInspection")));
    assertEquals("<?php\n$a = 1500;\n$b = 20;\n", Files.readString(folder.resolve("a.php")));
  }

  @Test
  void getterAndSetterAreReplacedWithPropertyHooks(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("a.php"), """
      <?php
      class P {
          private string $name = "";
          public function getName(): string { return $this->name; }
          public function setName(string $name): void { $this->name = $name; }
      }
      $p = new P();
      $p->setName("x");
      echo $p->getName();
      """);
    // The fix moves the getter and setter bodies into get and set hooks on the property and
    // rewrites the calls that used them.
    assertEquals(0, Main.INSTANCE.run(List.of("inspect", folder.toString(), "--fix", "PhpGetterAndSetterCanBeReplacedWithPropertyHooksInspection")));
    String text = Files.readString(folder.resolve("a.php"));
    // In the set hook, the setter's parameter becomes $value. The check for no "function" means
    // both methods are gone.
    assertTrue(text.contains("public string $name = \"\" {\n            get {\n                return $this->name;\n            }\n" +
                             "            set {\n                $this->name = $value;\n            }\n    }") && !text.contains("function"), text);
    // setName("x") becomes an assignment to the property, and getName() becomes a read of it.
    assertTrue(text.endsWith("$p->name = \"x\";\necho $p->name;\n"), text);
  }

  @Test
  void modifyingAnArrayReturnedByValueIsReportedAndTheFunctionReturnsByReference(@TempDir Path folder) throws Exception {
    // items() returns its array by value, so writing to an element of its result has no effect.
    // refs() already returns by reference.
    Files.writeString(folder.resolve("a.php"), """
      <?php
      class Store {
          private array $items = [];
          public function items(): array { return $this->items; }
      }
      (new Store())->items()[0] = 1;
      function &refs(): array { static $a = []; return $a; }
      refs()[1] = 2;
      """);
    assertEquals(0, Main.INSTANCE.run(List.of("inspect", folder.toString(), "--fix", "PhpArrayModificationWillNotHaveEffectInspection")));
    // The fix makes items return by reference by adding & before its name.
    assertTrue(Files.readString(folder.resolve("a.php")).contains("public function &items(): array"));
  }

  @Test
  void membersOnlySubclassesDeclareAreReported(@TempDir Path folder) throws Exception {
    Map<String, List<Integer>> lines = inspect(folder, """
      <?php
      class Shape { public function area() { return 0; } }
      class Circle extends Shape { public function radius() { return 1; } }
      function f(Shape $s) { return $s->radius() + $s->area(); }
      class Base {
          public static function create() { return static::make(); }
          private static function make() { return new static(); }
      }
      class Child extends Base {
          private static function make() { return new static(); }
      }
      """, "PhpPossiblePolymorphicInvocationInspection", "PhpMethodMayBeInaccessibleInLateStaticBindingInspection");
    assertEquals(Map.of("PhpPossiblePolymorphicInvocationInspection", List.of(4),
                        "PhpMethodMayBeInaccessibleInLateStaticBindingInspection", List.of(6)), lines);
  }

  @Test
  void onlyAComparisonWithAShiftedSelfThatNeverHoldsBecomesFalse(@TempDir Path folder) throws Exception {
    // $x == $x + 1 never holds for an int, so f's comparison becomes false. g's comparison is left
    // as written.
    Files.writeString(folder.resolve("a.php"), """
      <?php
      function f(int $x) { return $x == $x + 1; }
      function g(int $x) { return $x < $x + 1; }
      """);
    assertEquals(0, Main.INSTANCE.run(List.of("inspect", folder.toString(), "--fix", "PhpDuplicateOperandInComparisonInspection")));
    assertEquals("""
      <?php
      function f(int $x) { return false; }
      function g(int $x) { return $x < $x + 1; }
      """, Files.readString(folder.resolve("a.php")));
  }

  @Test
  void arrayKeysOfConstantsWithTheSameValueAreDuplicates(@TempDir Path folder) throws Exception {
    Map<String, List<Integer>> lines = inspect(folder, """
      <?php
      class K { const A = 'x'; const B = 'x'; const C = 'y'; }
      const C1 = 5;
      define('C2', 5);
      $a = [K::A => 1, K::B => 2, K::C => 3];
      $c = [C1 => 1, C2 => 2];
      """, "PhpDuplicateArrayKeysInspection");
    assertEquals(Map.of("PhpDuplicateArrayKeysInspection", List.of(5, 5, 6, 6)), lines);
  }

  @Test
  void aConfiguredQualityToolWhoseInspectionIsOffIsReportedInComposerJson(@TempDir Path folder) throws Exception {
    // A phpcs file in vendor/bin and a require-dev entry for its package make the tool look
    // configured.
    Files.createDirectories(folder.resolve("vendor/bin"));
    Files.writeString(folder.resolve("vendor/bin/phpcs"), "#!/bin/sh\n");
    Files.writeString(folder.resolve("composer.json"), "{\n  \"require-dev\": {\n    \"squizlabs/php_codesniffer\": \"^3.7\"\n  }\n}\n");
    // No inspection name is given, so the command runs the inspections without any fix.
    String out = HostCommand.output("inspect", folder.toString());
    assertTrue(out.contains("composer.json:3: [PhpDisabledQualityToolComposerInspection]"), out);
  }

  @Test
  void ordinaryCodeIsInspectedAndFixedWithNoInspectionFailing(@TempDir Path folder) throws Exception {
    // Calls whose name is not written or is computed, {@inheritdoc} with no parent member, a new call in
    // parentheses, a try with no catch (the catch is checked, not its layout), a switch whose every case returns, an
    // intersection of an array shape and a generic array in a doc type, a broken symbolic link beside the file
    Files.writeString(folder.resolve("a.php"), """
      <?php
      interface Throwable {}
      class Exception implements Throwable {}
      class StoreError extends Exception {}
      class Cart {
          public function __construct(int $n) {}
          public function add(string $s): Cart { return $this; }
          /** @throws StoreError */
          public function load(string $s): void {}
          public function find(string $what) { $found = $this->{'find' . ucfirst($what)}(); return $found; }
          /** {@inheritdoc} */
          public function run(): void {}
      }
      function twice(callable $f): int { return $f() * 2; }
      function store(Cart $s): Cart { try { $s->load("a"); } finally { echo "done"; } return (new Cart(3))->add("c"); }
      function label(int $n): string { switch ($n) { case 1: return 'one'; default: return 'many'; } }
      /** @param array{url: string}&array<string, mixed> $config the settings */
      function configure(array $config): void {}
      """);
    Files.createSymbolicLink(folder.resolve("broken.css"), Path.of("missing.css"));
    // System.err is swapped for a buffer with auto-flush, so anything an inspection prints there
    // is captured and checked empty below. The original stream is put back in finally.
    PrintStream err = System.err;
    ByteArrayOutputStream errors = new ByteArrayOutputStream();
    System.setErr(new PrintStream(errors, true));
    try {
      // The output also holds problems from inspections other than the one named for --fix, and
      // the checks below read those.
      String out = HostCommand.output("inspect", folder.toString(), "--fix", "PhpParenthesesCanBeOmittedForNewCallInspection");
      assertTrue(out.contains("a.php:11: [PhpInappropriateInheritDocUsageInspection]"), out);
      assertTrue(out.contains("a.php:15: [PhpParenthesesCanBeOmittedForNewCallInspection]"), out);
      assertTrue(out.contains("a.php:16: [PhpSwitchCanBeReplacedWithMatchExpressionInspection]") &&
                 !out.contains("a.php:16: [PhpInconsistentReturnPointsInspection]"), out);
      // This pass handles StoreError from load, whose try has only a finally. The result is the
      // StoreError catch that is checked below.
      HostCommand.output("inspect", folder.toString(), "--fix", "PhpUnhandledExceptionInspection");
      String file = folder.resolve("a.php").toString();
      // The file is read again because the earlier fixes changed it. The intention is applied at
      // the offset of the first "switch" in the current text.
      HostCommand.output("intention", file, String.valueOf(Files.readString(Path.of(file)).indexOf("switch")), "PhpReplaceSwitchWithIfIntention");
    }
    finally {
      System.setErr(err);
    }
    // Any text on stderr, such as a stack trace from a failing inspection, fails the test.
    assertEquals("", errors.toString());
    String text = Files.readString(folder.resolve("a.php"));
    // After the fix, new Cart(3) is called on without parentheses around it.
    assertTrue(text.contains("(StoreError $e)") && text.contains("return new Cart(3)->add(\"c\");"), text);
    // case 1 becomes the test $n == 1, and default becomes the else branch.
    assertTrue(text.contains("if ($n == 1) {\n    return 'one';\n} else {\n    return 'many';\n}"), text);
  }

  @Test
  void moduloByOneIsReportedOnlyWhereItsResultIsKnown(@TempDir Path folder) throws Exception {
    // 1 % -1 is 0, and 1 % $n is 0 for $n = 1 or -1, so neither is reported as always 1
    Map<String, List<Integer>> lines = inspect(folder, """
      <?php
      function f(int $n) {
          echo 1 % 3, 1 % -1, 1 % $n;
      }
      """, "PhpModuloByOneInspection");
    assertEquals(Map.of("PhpModuloByOneInspection", List.of(3)), lines);
  }

  @Test
  void switchBecomesMatchOnlyWhereEveryCaseAssignsTheSameField(@TempDir Path folder) throws Exception {
    // $p->x and $q->x are two targets, so only the switch that assigns $p->x alone becomes a match
    Map<String, List<Integer>> lines = inspect(folder, """
      <?php
      class Point { public $x; }
      function f(int $n, Point $p, Point $q) {
          switch ($n) { case 1: $p->x = 1; break; default: $q->x = 2; break; }
          switch ($n) { case 1: $p->x = 1; break; default: $p->x = 2; break; }
      }
      """, "PhpSwitchCanBeReplacedWithMatchExpressionInspection");
    assertEquals(Map.of("PhpSwitchCanBeReplacedWithMatchExpressionInspection", List.of(5)), lines);
  }

  @Test
  void arrayFilterIsTurnedIntoALoopOnlyWhenItsCallbackEndsInAReturn(@TempDir Path folder) throws Exception {
    // The stub declares array_filter so that the calls resolve.
    Files.writeString(folder.resolve("standard.php"), "<?php\nfunction array_filter(array $array, ?callable $callback = null, int $mode = 0): array {}\n");
    // g's callback ends in an if, so there is no condition to test in a loop and g stays as it is
    String g = "function g(array $a) { $r = array_filter($a, function ($x) { if ($x > 1) { return true; } }); return $r; }\n";
    Files.writeString(folder.resolve("a.php"), "<?php\nfunction f(array $a) { $r = array_filter($a, function ($x) { return $x > 1; }); return $r; }\n" + g);
    assertEquals(0, Main.INSTANCE.run(List.of("inspect", folder.toString(), "--fix", "PhpArrayFilterCanBeConvertedToLoopInspection")));
    String text = Files.readString(folder.resolve("a.php"));
    // f's callback condition becomes an if in a loop that stores $x under $key in $arrayFilter. g,
    // at the end of the file, is left as it was written.
    assertTrue(text.contains("if ($x > 1) {\n            $arrayFilter[$key] = $x;") && text.endsWith("return $r; }\n" + g), text);
  }

  @Test
  void onlyACountCheckOfEmptinessIsReplacedWithAssertEmpty(@TempDir Path folder) throws Exception {
    // The stub declares count with its optional mode. The PHPUnit stub declares the Assert methods
    // and a TestCase built on them.
    Files.writeString(folder.resolve("standard.php"), "<?php\nfunction count($value, int $mode = 0): int {}\n");
    Map<String, List<Integer>> lines = inspect(folder, """
      <?php
      namespace PHPUnit\\Framework {
          abstract class Assert {
              public static function assertTrue($condition, string $message = ''): void {}
              public static function assertEmpty($actual, string $message = ''): void {}
              public static function assertNotEmpty($actual, string $message = ''): void {}
          }
          abstract class TestCase extends Assert {}
      }
      namespace {
          use PHPUnit\\Framework\\Assert;
          class CountTest extends \\PHPUnit\\Framework\\TestCase {
              public function testCount(array $a) {
                  Assert::assertTrue(count($a) >= 1);
                  Assert::assertTrue(count($a) >= 2);
              }
          }
      }
      """, "PhpUnitAssertCanBeReplacedWithEmptyInspection");
    assertEquals(Map.of("PhpUnitAssertCanBeReplacedWithEmptyInspection", List.of(14)), lines);
  }

  /** In exported results a trait's short name calls it a trait, not a static class. */
  @Test
  void aTraitsShortNameInExportedResultsNamesItATrait(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("a.php"), "<?php\ntrait T {}\n");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve("a.php").toString()));
    // The reference element comes from the PHP ref-manager extension, which is given the trait's
    // PhpClass. The RefManagerImpl is built for the project with null for its other two arguments.
    RefElementImpl trait = (RefElementImpl)new PhpInspectionExtensionsFactory()
      .createRefManagerExtension(new RefManagerImpl(project, null, null)).createRefElement(PsiTreeUtil.findChildOfType(file, PhpClass.class));
    // The element is initialized before its short name is composed.
    trait.initializeIfNeeded();
    StringBuilder buf = new StringBuilder();
    // The base composer's compose methods are overridden to do nothing, so only
    // PhpHTMLComposer.appendShortName writes into buf.
    new PhpHTMLComposer(new HTMLComposerImpl() {
      public void compose(StringBuilder b, RefEntity entity) { }
      public void compose(StringBuilder b, RefEntity entity, boolean toExternalHtml) { }
    }).appendShortName(trait, buf);
    // The expected text is the trait label, a non-breaking space, the class word, another
    // non-breaking space, and the name in bold code.
    assertEquals(PhpBundle.message("php.trait") + "&nbsp;" + AnalysisBundle.message("inspection.export.results.class") +
                 "&nbsp;<b><code>T</code></b>", buf.toString());
  }

  /** The lines (1-based) of each registered inspection's problems in a project of one file with that text. */
  private static Map<String, List<Integer>> inspect(Path folder, String text, String... shortNames) throws Exception {
    // Each call writes a.php, starts the application and opens a project on the folder, so every
    // test sees only its own text.
    Files.writeString(folder.resolve("a.php"), text);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve("a.php").toString()));
    // Every requested inspection gets a key, with an empty list when it finds nothing. Comparisons
    // with List.of() depend on that.
    Map<String, List<Integer>> lines = new TreeMap<>();
    for (String shortName : shortNames) {
      // Each inspection is looked up by short name in the project's current profile. The cast
      // means each name must be that of a local inspection.
      LocalInspectionTool tool = (LocalInspectionTool)InspectionProjectProfileManager.getInstance(project).getCurrentProfile()
        .getInspectionTool(shortName, project).getTool();
      // ProblemDescriptor lines count from 0, so 1 is added to match the 1-based lines in the
      // expected maps.
      lines.put(shortName, tool.processFile(file, InspectionManager.getInstance(project)).stream()
        .map(ProblemDescriptor::getLineNumber).map(line -> line + 1).toList());
    }
    return lines;
  }
}
