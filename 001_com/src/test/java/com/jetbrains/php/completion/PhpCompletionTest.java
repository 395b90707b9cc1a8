/*
 * Checks PHP completion against a shared fixture written as greeter.php, which declares an
 * abstract class and a class with members of three visibilities. It covers members on `$this`,
 * class-name prefixes, visibility filtering, abstract classes after `new` and `$GLOBALS` keys. It
 * also covers the autopopup confidence, the scope proximity weigher and the alias-import lookup
 * action. `complete` writes the fixture and a file holding the text with its caret mark removed,
 * then returns the sorted, distinct lookup strings at the mark. Several tests reach extension
 * points directly and pick one extension from them.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionConfidence;
import com.intellij.codeInsight.lookup.LookupActionProvider;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementAction;
import com.intellij.idea.CompleteStarter;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.ProximityLocation;
import com.intellij.psi.util.proximity.ProximityWeigher;
import com.intellij.testFramework.PluginTestUtil;
import com.intellij.util.ThreeState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpCompletionTest {
  /**
   * `Greeter` has a private field, a public method and a protected method, which lets the tests
   * tell the visibilities apart. `Shape` is abstract.
   */
  private static final String GREETER = """
    <?php
    namespace App;
    abstract class Shape {}
    class Greeter {
      private string $name = "";
      public function hello(): string { return $this->name; }
      protected function helper(): void {}
    }
    """;

  /** The lookup strings the registered contributors give where the text has a caret mark. */
  private static List<String> complete(Path folder, String text) throws Exception {
    Files.writeString(folder.resolve("greeter.php"), GREETER);
    // The mark is removed before writing. Its index in the original text equals the caret offset
    // in the written file, because only text before the mark decides it.
    Files.writeString(folder.resolve("use.php"), text.replace("<caret>", ""));
    PluginTestUtil.startApplication();
    PsiFile file = PsiManager.getInstance(PluginTestUtil.openProject(folder))
      .findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve("use.php").toString()));
    return CompleteStarter.Companion.complete(file, text.indexOf("<caret>")).stream()
      .map(LookupElement::getLookupString).distinct().sorted().toList();
  }

  @Test
  void memberAccessOnThisOffersTheClassMembers(@TempDir Path folder) throws Exception {
    // the parent's private field is not offered in the subclass
    assertEquals(List.of("f", "hello", "helper", "x"),
                 complete(folder, "<?php\nnamespace App;\nclass Sub extends Greeter {\n  public $x;\n  function f() { $this-><caret> }\n}\n"));
  }

  @Test
  void classPrefixOffersIndexedClasses(@TempDir Path folder) throws Exception {
    assertEquals(List.of("Greeter"), complete(folder, "<?php\nnamespace App;\nfunction f() { return new Gre<caret>; }\n"));
  }

  @Test
  void membersAreFilteredByPrefixAndVisibility(@TempDir Path folder) throws Exception {
    // Inside the subclass the prefix "he" keeps both the public `hello` and the protected
    // `helper`.
    assertEquals(List.of("hello", "helper"), complete(folder, "<?php\nnamespace App;\nclass Sub extends Greeter {\n  function f() { $this->he<caret> }\n}\n"));
    // From a plain function, only the public `hello` is offered on a `Greeter` parameter, while
    // the protected and private members are left out.
    assertEquals(List.of("hello"), complete(folder, "<?php\nnamespace App;\nfunction f(Greeter $g) { $g-><caret> }\n"));
  }

  @Test
  void abstractClassesAreNotOfferedAfterNew(@TempDir Path folder) throws Exception {
    // "Sha" matches only `Shape`, which is abstract, so nothing is offered.
    assertEquals(List.of(), complete(folder, "<?php\nnamespace App;\nfunction f() { return new Sha<caret>; }\n"));
  }

  @Test
  void globalsKeyAssignedInsideAClosureIsOffered(@TempDir Path folder) throws Exception {
    // `f` is offered because `$f` is assigned at file level and is therefore a global. `inner`
    // comes from the key assigned inside the closure.
    assertEquals(List.of("f", "inner"), complete(folder, "<?php\n$f = function () { $GLOBALS['inner'] = 1; };\necho $GLOBALS['<caret>'];\n"));
  }

  @Test
  void autopopupIsSkippedInCommentsButNotInStrings(@TempDir Path folder) throws Exception {
    String text = "<?php\n// a note\n$a = 'text';\n";
    Files.writeString(folder.resolve("c.php"), text);
    PluginTestUtil.startApplication();
    PsiFile file = PsiManager.getInstance(PluginTestUtil.openProject(folder))
      .findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve("c.php").toString()));
    // Takes the first extension registered for the confidence point, so the assertions depend on
    // that one handling PHP.
    CompletionConfidence confidence = ExtensionPointName.<CompletionConfidence>create("com.intellij.completion.confidence").getExtensionList().get(0);
    // At "note", inside a line comment, the autopopup is skipped. At "text", inside a string
    // literal, it is not.
    assertEquals(ThreeState.YES, confidence.shouldSkipAutopopup(file.findElementAt(text.indexOf("note")), file, text.indexOf("note")));
    assertEquals(ThreeState.NO, confidence.shouldSkipAutopopup(file.findElementAt(text.indexOf("text")), file, text.indexOf("text")));
  }

  @Test
  void proximityWeighsTheEnclosingFunctionAboveTheClassAboveTheRest(@TempDir Path folder) throws Exception {
    String text = "<?php\nclass A {\n  public $field;\n  function f($param) { return 1; }\n}\nfunction g() {}\n";
    Files.writeString(folder.resolve("w.php"), text);
    PluginTestUtil.startApplication();
    PsiFile file = PsiManager.getInstance(PluginTestUtil.openProject(folder))
      .findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve("w.php").toString()));
    // The location is the "1" in `f`'s body, so `f` is the enclosing function and `A` the
    // enclosing class.
    ProximityLocation location = new ProximityLocation(file.findElementAt(text.indexOf("1;")), file.getProject());
    // Picks the weigher by its simple class name and throws if none is registered.
    ProximityWeigher scope = ExtensionPointName.<ProximityWeigher>create("com.intellij.weigher").getExtensionList().stream()
      .filter(w -> w.getClass().getSimpleName().equals("PhpScopeWeigher")).findFirst().orElseThrow();
    // The enclosing function's parameter weighs 3, a field of the enclosing class 2, and the
    // unrelated top-level function `g` 0.
    assertEquals(List.of(3, 2, 0), List.of(scope.weigh(file.findElementAt(text.indexOf("$param")), location),
                                           scope.weigh(file.findElementAt(text.indexOf("$field")), location),
                                           scope.weigh(file.findElementAt(text.indexOf("g()")), location)));
  }

  @Test
  void aClassVariantOffersToBeImportedUnderAnAlias(@TempDir Path folder) throws Exception {
    String text = "<?php\nnamespace App;\nfunction f() { return new Gre<caret>; }\n";
    // Called for its side effects only: it writes both files and starts the application. Its
    // result is discarded.
    complete(folder, text);
    PsiFile file = PsiManager.getInstance(PluginTestUtil.openProject(folder))
      .findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve("use.php").toString()));
    // The cast assumes that the first item at the caret is the PHP lookup element for `Greeter`,
    // and it fails otherwise.
    PhpLookupElement greeter = (PhpLookupElement)CompleteStarter.Companion.complete(file, text.indexOf("<caret>")).get(0);
    List<LookupElementAction> actions = new java.util.ArrayList<>();
    // Every registered lookup action provider adds its actions for this element into one list.
    // Exactly one action is expected in total.
    ExtensionPointName.<LookupActionProvider>create("com.intellij.lookup.actionProvider").getExtensionList()
      .forEach(provider -> provider.fillActions(greeter, null, actions::add));
    assertEquals(1, actions.size());
    // Performing the action returns a `ChooseItem` result holding the same element. After that,
    // the element reports that it uses a class alias.
    assertEquals(greeter, ((LookupElementAction.Result.ChooseItem)actions.get(0).performLookupAction()).item);
    assertEquals(true, greeter.shouldUseClassAlias());
  }
}
