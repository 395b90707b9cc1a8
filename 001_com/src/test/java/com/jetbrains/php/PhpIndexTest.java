/*
 * Tests that run the PHP plugin on a real project folder. Each test writes PHP sources into a
 * JUnit temporary directory, starts the application, opens the folder as a project through
 * PluginTestUtil, and then queries PhpIndex, the PSI tree or code completion. The sources are
 * written before the project is opened, so the opened project already holds them. Completion is
 * driven through CompleteStarter by the lookups helper at the end, which returns each lookup
 * string once, sorted.
 */
package com.jetbrains.php;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.idea.CompleteStarter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.PluginTestUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpPBMetaBuilderNew;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;
import com.jetbrains.php.phpunit.PhpUnitTestDescriptor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpIndexTest {
  @Test
  void projectFilesAreParsedIndexedAndFound(@TempDir Path folder) throws Exception {
    // The namespace App is what makes the fully qualified names \App\Greeter and \App\helper,
    // which the queries below use with a leading backslash.
    Files.writeString(folder.resolve("greeter.php"), """
      <?php
      namespace App;

      class Greeter {
          public function hello(string $name): string { return "Hello $name"; }
      }

      function helper(): Greeter { return new Greeter(); }
      """);
    // Every test in this class starts the application before it opens the project.
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PhpIndex index = PhpIndex.getInstance(project);

    Collection<PhpClass> classes = index.getClassesByFQN("\\App\\Greeter");
    // Exactly one class is expected, because greeter.php is the only file that declares it.
    assertEquals(1, classes.size());
    Method hello = classes.iterator().next().findOwnMethodByName("hello");
    assertNotNull(hello);
    // The check uses endsWith, so it passes whatever text comes before the type name in the type's
    // string form.
    assertTrue(hello.getDeclaredType().toString().endsWith("string"));
    assertEquals(1, index.getFunctionsByFQN("\\App\\helper").size());

    // the class reference in helper's body resolves to the class found through the index
    Function helper = index.getFunctionsByFQN("\\App\\helper").iterator().next();
    // findChildOfType returns the first NewExpression under helper, which is its only one: new
    // Greeter().
    ClassReference reference = PsiTreeUtil.findChildOfType(helper, NewExpression.class).getClassReference();
    assertEquals(classes.iterator().next(), reference.resolve());
  }

  @Test
  void includePathIsEvaluatedFromItsExpression(@TempDir Path folder) throws Exception {
    // The include argument joins a variable and two literals. The expected "lib/util.php" shows
    // that $dir's assigned value is put in and the parts are concatenated. No util.php is written,
    // so the name is worked out from the expression alone.
    Files.writeString(folder.resolve("main.php"), """
      <?php
      $dir = 'lib';
      include $dir . '/' . 'util.php';
      """);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    var file = com.intellij.psi.PsiManager.getInstance(project)
      .findFile(com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(folder.resolve("main.php").toString()));
    assertEquals("lib/util.php", PsiTreeUtil.findChildOfType(file, Include.class).getFileName());
  }

  @Test
  void metaFileTypesCallsAndOffersExpectedArguments(@TempDir Path folder) throws Exception {
    // The file name comes from PHPSTORM_META_PHP. The %s in the namespace line is filled by
    // formatted() with the meta namespace name as converted by PhpLangUtil.toName. The doubled
    // backslashes in the text block become single backslashes in the written PHP.
    Files.writeString(folder.resolve(PhpParameterBasedTypeProvider.PHPSTORM_META_PHP), """
      <?php
      namespace %s {
        override('literal', map(['' => '@']));
        override(\\App\\Container::make(0), map(['' => '@']));
        expectedArguments(\\App\\setMode(), 0, 'fast', 'slow');
      }
      """.formatted(PhpLangUtil.toName(PhpPBMetaBuilderNew.META_NAMESPACE_NAME)));
    // The source is kept in a variable so that the completion offsets below can be found with
    // indexOf on the same text.
    String text = """
      <?php
      namespace App;
      class Greeter { public function hello(): string { return ""; } }
      class Container { public function make(string $id) { return null; } }
      function setMode(string $mode): void {}
      $g = (new Container())->make(Greeter::class);
      $g->hello();
      setMode('');
      """;
    Files.writeString(folder.resolve("app.php"), text);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PsiFile file = PsiManager.getInstance(project)
      .findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve("app.php").toString()));

    // the override() map types the call by its class-name argument, so the variable's members complete; an override()
    // of a literal, which names no function, is skipped and leaves the others in force
    MethodReference make = PsiTreeUtil.findChildOfType(file, MethodReference.class);
    // The type's string form is passed as the failure message, so a failed run shows which types
    // were inferred.
    assertTrue(make.getGlobalType().getTypes().contains("\\App\\Greeter"), make.getGlobalType().toString());
    // indexOf("$g->") + 4 is the offset just past the arrow, where member completion is asked for.
    // Greeter declares one method, so the result must be exactly hello.
    assertEquals(List.of("hello"), lookups(file, text.indexOf("$g->") + 4));
    // expectedArguments() offers its values for the function's first argument
    assertEquals(List.of("fast", "slow"), lookups(file, text.indexOf("setMode('") + 9));
  }

  @Test
  void phpUnitAssertionNarrowsTheTypeOfItsArgument(@TempDir Path folder) throws Exception {
    // This stub declares assertInstanceOf, so the call in t.php resolves to a PHPUnit assertion.
    Files.writeString(folder.resolve("assert.php"), """
      <?php
      namespace PHPUnit\\Framework;
      abstract class TestCase { public static function assertInstanceOf(string $expected, $actual): void {} }
      """);
    Files.writeString(folder.resolve("t.php"), """
      <?php
      class Foo {}
      class T extends \\PHPUnit\\Framework\\TestCase {
        function testX($x) { $this->assertInstanceOf(Foo::class, $x); return $x; }
      }
      """);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PsiFile file = PsiManager.getInstance(project)
      .findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve("t.php").toString()));
    // findChildrenOfType walks the tree in document order. The last two $x variables are therefore
    // the assertion's argument and the $x that is returned.
    List<Variable> xs = PsiTreeUtil.findChildrenOfType(file, Variable.class).stream().filter(v -> "x".equals(v.getName())).toList();
    // After the assertion, the returned $x has the asserted class as its type.
    assertEquals("\\Foo", xs.get(xs.size() - 1).getGlobalType().toString());
    // The argument itself is read before the assertion takes effect, and the parameter is untyped,
    // so its type is empty.
    assertTrue(xs.get(xs.size() - 2).getGlobalType().isEmpty());
  }

  @Test
  void phpUnitCoversAreIndexedForTheTestsTheTestFinderAccepts(@TempDir Path folder) throws Exception {
    // Bracketed namespaces let one file hold both the TestCase stub and the App classes. Extending
    // that stub is what makes CalcTest a PHPUnit test class.
    Files.writeString(folder.resolve("t.php"), """
      <?php
      namespace PHPUnit\\Framework { abstract class TestCase {} }
      namespace App {
        class Calc { function add() {} }
        /** @covers \\App\\Calc */
        class CalcTest extends \\PHPUnit\\Framework\\TestCase {
          function testAdd() {}
        }
      }
      """);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PhpIndex index = PhpIndex.getInstance(project);
    PhpClass test = index.getClassesByFQN("\\App\\CalcTest").iterator().next();
    // List.copyOf turns the returned collection into a list, so it can be compared with the single
    // expected test class.
    assertEquals(List.of(test), List.copyOf(index.getCoveringTestClasses(project, "\\App\\Calc")));
  }

  @Test
  void coversMethodAttributeWithNamedArgumentsNamesTheCoveredClass(@TempDir Path folder) throws Exception {
    // The attribute names its class through the named argument className, not by position.
    Files.writeString(folder.resolve("t.php"), """
      <?php
      namespace App;
      class Calc { function add() {} }
      #[\\PHPUnit\\Framework\\Attributes\\CoversMethod(className: Calc::class, methodName: 'add')]
      class AdderTest {}
      """);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PhpClass test = PhpIndex.getInstance(project).getClassesByFQN("\\App\\AdderTest").iterator().next();
    // findClasses takes the test class and its name. The covered class comes only from the
    // attribute's className argument.
    assertEquals(List.of("Calc"), PhpUnitTestDescriptor.INSTANCE.findClasses(test, "AdderTest").stream().map(PhpClass::getName).toList());
  }

  @Test
  void classAliasWalksTheDocsOfTheClassesItsOriginalExtends(@TempDir Path folder) throws Exception {
    // class_alias makes Alias a second name for Child. The alias statement has no doc comment of
    // its own.
    Files.writeString(folder.resolve("t.php"), """
      <?php
      /** The base. */
      class Base {}
      /** The child. */
      class Child extends Base {}
      class_alias('Child', 'Alias');
      """);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    // The alias name is looked up with getAnyByFQN.
    PhpClass alias = PhpIndex.getInstance(project).getAnyByFQN("\\Alias").iterator().next();
    List<String> docs = new ArrayList<>();
    // the alias's own doc (none: its statement has no comment), then the doc of the class its original extends
    alias.processDocs(doc -> docs.add(doc == null ? null : doc.getText()));
    // Arrays.asList is used because List.of rejects null elements. The child's own doc comment is
    // not in the expected list.
    assertEquals(Arrays.asList(null, "/** The base. */"), docs);
  }

  /**
   * distinct drops a string offered by more than one lookup element. sorted makes the result
   * independent of the order in which completion returns its elements.
   */
  private static List<String> lookups(PsiFile file, int offset) {
    return CompleteStarter.Companion.complete(file, offset).stream().map(LookupElement::getLookupString).distinct().sorted().toList();
  }
}
