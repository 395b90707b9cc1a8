/*
 * Runs the host's structure, usages, goto, fold and hierarchy commands through HostCommand.lines
 * on projects written to temp folders, and compares the lines printed. Most assertions compare
 * only the last lines of the output, as the command may print other lines before the result. Two
 * tests open the project themselves instead, to query the goto-related providers and an Include's
 * resolved file. One test changes a global find-usages setting and sets it back in a finally
 * block.
 */
package com.jetbrains.php.navigation;

import com.jetbrains.php.HostCommand;
import com.intellij.find.FindUsagesSettings;
import com.intellij.navigation.GotoRelatedItem;
import com.intellij.navigation.GotoRelatedProvider;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.lang.psi.elements.Include;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The host's structure, usages, goto and fold commands on PHP files, through the registered providers, handlers and builders. */
class PhpNavigationTest {
  private static final String GREETER = """
    <?php
    namespace App;

    class Greeter {
        public function hello(string $name): string { return "Hello $name"; }
        private string $name = "x";
        const PREFIX = "Hi";

        public function twice(string $name): string {
            return $this->hello($name) . $this->hello($name);
        }
    }
    """;
  private static final String MAIN = """
    <?php
    namespace App;

    $g = new Greeter();
    echo $g->hello("world");
    """;

  /** The lines the command printed after the project was opened. */
  static List<String> run(String... args) throws Exception {
    // Each call gets the command's name followed by its arguments.
    return HostCommand.lines(args);
  }

  @Test
  void structureListsTheClassWithConstantsAndFieldsBeforeMethods(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("greeter.php"), GREETER);
    // PREFIX and name are listed before hello although they are declared after it, and the field
    // is shown without its $.
    assertEquals(List.of("greeter.php (greeter.php)",
                         "  Greeter",
                         "    PREFIX: string = \"Hi\"",
                         "    name: string = \"x\"",
                         "    hello(string $name)",
                         "    twice(string $name)"),
                 run("structure", file.toString()));
  }

  @Test
  void usagesOfAMethodAreFoundInBothFilesAndGroupedByTheirClassAndMethod(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("greeter.php"), GREETER);
    Files.writeString(folder.resolve("main.php"), MAIN);
    List<String> lines = run("usages", file.toString(), String.valueOf(GREETER.indexOf("hello")));
    assertEquals(List.of("greeter.php:10:23: return $this->hello($name) . $this->hello($name);  [Greeter > twice]",
                         "greeter.php:10:45: return $this->hello($name) . $this->hello($name);  [Greeter > twice]",
                         "main.php:5:10: echo $g->hello(\"world\");",
                         "3 usages"),
                 lines.subList(lines.size() - 4, lines.size()));
  }

  @Test
  void gotoGoesFromACallInAnotherFileToTheMethod(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("greeter.php"), GREETER);
    Path main = Files.writeString(folder.resolve("main.php"), MAIN);
    List<String> lines = run("goto", main.toString(), String.valueOf(MAIN.indexOf("hello")));
    assertEquals("greeter.php:5:21: public function hello(string $name): string { return \"Hello $name\"; }", lines.get(lines.size() - 1));
  }
  @Test
  void foldingFoldsMultiLineRegionsAndCollapsesTheImports(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("a.php"), """
      <?php
      use A\\B;
      use C\\D;

      /**
       * Doc.
       */
      class X {
          use T;
          public function f() { return 1; }
          public function g() {
              return 2;
          }
      }
      """);
    // a one-line body does not fold, a trait use is no import
    assertEquals(List.of("2:5-3:9 ... (collapsed)",
                         "5:1-7:4 /**...*/",
                         "8:9-14:2 {...}",
                         "11:25-13:6 {...}"),
                 run("fold", file.toString()));
  }

  @Test
  void structureShowsEachOfSeveralNamespacesAsANode(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("n.php"), "<?php\nnamespace A { function f() {} }\nnamespace B { class C {} }\n");
    // Each braced namespace block is its own node under the file, holding what it declares.
    assertEquals(List.of("n.php (n.php)", "  A", "    f()", "  B", "    C"), run("structure", file.toString()));
  }

  @Test
  void usagesOfAClassAreWhereItsNameStandsNotSelfOrThis(@TempDir Path folder) throws Exception {
    String code = "<?php\nclass A { const X = 1; function f() { return self::X + $this->g(); } function g() {} }\n$a = new A();\n";
    Path file = Files.writeString(folder.resolve("a.php"), code);
    List<String> lines = run("usages", file.toString(), String.valueOf(code.indexOf("A {")));
    assertEquals(List.of("a.php:3:10: $a = new A();", "1 usages"), lines.subList(lines.size() - 2, lines.size()));
  }

  @Test
  void usagesInImportsAreHiddenWhenImportsAreNotShown(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("greeter.php"), GREETER);
    Files.writeString(folder.resolve("main.php"), "<?php\nuse App\\Greeter;\nfunction make() { return new Greeter(); }\n");
    String offset = String.valueOf(GREETER.indexOf("Greeter"));
    List<String> all = run("usages", file.toString(), offset);
    assertEquals(List.of("main.php:2:9: use App\\Greeter;", "main.php:3:30: function make() { return new Greeter(); }  [make]", "2 usages"),
                 all.subList(all.size() - 3, all.size()));
    // The --no-imports flag drops the use line, and the count goes from 2 to 1.
    List<String> shown = run("usages", file.toString(), offset, "--no-imports");
    assertEquals(List.of("main.php:3:30: function make() { return new Greeter(); }  [make]", "1 usages"), shown.subList(shown.size() - 2, shown.size()));
  }

  @Test
  void usagesOfAConstructorAreTheNewExpressionsOfItsClassSubclassesAndAliases(@TempDir Path folder) throws Exception {
    String code = "<?php\nnamespace App;\nclass A { function __construct() {} }\nclass B extends A {}\n$a = new A();\n$b = new B();\n";
    Path file = Files.writeString(folder.resolve("a.php"), code);
    Files.writeString(folder.resolve("b.php"), "<?php\nuse App\\A as Alias;\n$d = new Alias();\n");
    List<String> lines = run("usages", file.toString(), String.valueOf(code.indexOf("__construct")));
    // B declares no constructor of its own, so new B() counts, and so does new Alias() in the
    // other file, through the use alias.
    assertEquals(List.of("a.php:5:10: $a = new A();", "a.php:6:10: $b = new B();", "b.php:3:10: $d = new Alias();", "3 usages"),
                 lines.subList(lines.size() - 4, lines.size()));
  }

  @Test
  void callHierarchyShowsTheCallersOfAFunctionAndTheCalleesOfAMethod(@TempDir Path folder) throws Exception {
    String code = """
      <?php
      class Svc { function run() { $this->step(); $this->step(); helper(); } function step() { helper(); } }
      function helper() { return 1; }
      function main() { (new Svc())->run(); }
      """;
    Path file = Files.writeString(folder.resolve("h.php"), code);
    List<String> callers = run("hierarchy", file.toString(), String.valueOf(code.indexOf("helper() {")));
    // callers of one node come in no fixed order
    assertEquals(List.of("      main()", "    Svc.run() (2 usages)", "    main()", "  Svc.run()", "  Svc.step()", "helper()"),
                 callers.subList(callers.size() - 6, callers.size()).stream().sorted().toList());
    List<String> callees = run("hierarchy", file.toString(), String.valueOf(code.indexOf("run()")), "callees");
    // Callees of run: step with its two calls, step's call to helper one level deeper, then run's
    // own call to helper.
    assertEquals(List.of("Svc.run()", "  Svc.step() (2 usages)", "    helper()", "  helper()"), callees.subList(callees.size() - 4, callees.size()));
  }

  @Test
  void methodHierarchyShowsTheClassesThatDeclareInheritOrOverrideTheMethod(@TempDir Path folder) throws Exception {
    String code = """
      <?php
      interface Shape { function area(); }
      abstract class Base implements Shape { function area() { return 0; } }
      class Square extends Base { function area() { return 4; } }
      class Circle extends Base {}
      """;
    Path file = Files.writeString(folder.resolve("m.php"), code);
    List<String> lines = run("hierarchy", file.toString(), String.valueOf(code.indexOf("area() { return 0")), "method");
    // The interface's abstract declaration counts as defining the method, and Circle, which has no
    // own area, is shown as inheriting it.
    assertEquals(List.of("Shape (defines it)", "  Base (defines it)", "    Square (defines it)", "    Circle (inherits it)"),
                 lines.subList(lines.size() - 4, lines.size()));
  }

  @Test
  void typeHierarchyShowsAClassUnderItsSuperclassesAndAnInterfaceOverItsImplementations(@TempDir Path folder) throws Exception {
    String code = "<?php\ninterface Shape {}\nclass Base implements Shape {}\nclass Mid extends Base {}\nclass Leaf extends Mid {}\n";
    Path file = Files.writeString(folder.resolve("t.php"), code);
    List<String> ofClass = run("hierarchy", file.toString(), String.valueOf(code.indexOf("Mid extends")), "type");
    // The class appears under its superclass with its subclass below it; Shape is not printed
    // above Base in this tree.
    assertEquals(List.of("\\Base", "  \\Mid", "    \\Leaf"), ofClass.subList(ofClass.size() - 3, ofClass.size()));
    List<String> ofInterface = run("hierarchy", file.toString(), String.valueOf(code.indexOf("Shape {}")), "type");
    // From the interface, every implementing class and its subclasses are shown below it.
    assertEquals(List.of("\\Shape", "  \\Base", "    \\Mid", "      \\Leaf"), ofInterface.subList(ofInterface.size() - 4, ofInterface.size()));
  }

  @Test
  void usagesOfAMethodListTheMethodsOverridingItWhenChildMethodsAreIncluded(@TempDir Path folder) throws Exception {
    String code = "<?php\nclass Base { function run() {} }\nclass Child extends Base { function run() {} }\n(new Base())->run();\n";
    Path file = Files.writeString(folder.resolve("a.php"), code);
    // This setting is global, so the finally block resets it for the tests that follow.
    FindUsagesSettings.getInstance().setSearchOverloadedMethods(true);
    try {
      List<String> lines = run("usages", file.toString(), String.valueOf(code.indexOf("run")));
      // With the setting on, the overriding method in Child is listed first, with [Child] as its
      // container.
      assertEquals(List.of("a.php:3:28: class Child extends Base { function run() {} }  [Child]", "a.php:4:15: (new Base())->run();", "2 usages"),
                   lines.subList(lines.size() - 3, lines.size()));
    }
    finally {
      FindUsagesSettings.getInstance().setSearchOverloadedMethods(false);
    }
  }

  @Test
  void usagesAreRefusedForAnElementTheProviderDoesNotSearch(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("greeter.php"), GREETER);
    int offset = GREETER.indexOf("Hello $name");
    // The offset is inside a string literal; the whole output is one refusal line that quotes the
    // offset.
    assertEquals(List.of("no usages can be found for the element at " + offset), run("usages", file.toString(), String.valueOf(offset)));
  }

  @Test
  void gotoFromInheritDocGoesToTheDocumentedParentMethod(@TempDir Path folder) throws Exception {
    String code = """
      <?php
      class Base {
          /** Says hello. */
          public function hello() {}
      }
      class Child extends Base {
          /** @inheritDoc */
          public function hello() {}
      }
      """;
    Path file = Files.writeString(folder.resolve("c.php"), code);
    assertEquals(List.of("c.php:4:21: public function hello() {}"),
                 run("goto", file.toString(), String.valueOf(code.indexOf("@inheritDoc") + 1)));
  }
  @Test
  void gotoRelatedOffersTheFilesAPhpFileIncludes(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("lib.php"), "<?php\nfunction lib() {}\n");
    Path main = Files.writeString(folder.resolve("main.php"), "<?php\nrequire 'lib.php';\nlib();\n");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(main.toString()));
    List<String> related = new ArrayList<>();
    // Items from every registered provider are collected, and the result must be exactly the one
    // included file.
    for (GotoRelatedProvider provider : ExtensionPointName.<GotoRelatedProvider>create("com.intellij.gotoRelatedProvider").getExtensionList()) {
      for (GotoRelatedItem item : provider.getItems(file)) related.add(((PsiFile)item.getElement()).getName());
    }
    assertEquals(List.of("lib.php"), related);
  }

  @Test
  void includePathWithTwoInterpolatedVariablesFindsTheFile(@TempDir Path folder) throws Exception {
    Files.createDirectories(folder.resolve("lib"));
    Files.writeString(folder.resolve("lib/x.php"), "<?php\nfunction x() {}\n");
    // The path is built from two interpolated variables, $dir and $name, and must resolve to
    // lib/x.php.
    Path main = Files.writeString(folder.resolve("main.php"), "<?php\n$dir = 'lib';\n$name = 'x';\nrequire \"$dir/$name.php\";\n");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(main.toString()));
    Include include = PsiTreeUtil.findChildOfType(file, Include.class);
    assertEquals("x.php", include.getIncludedFile().getName());
  }
}
