/*
 * Checks which languages PHP's injectors put into string literals: through a parameter carrying
 * the language attribute, a @lang doc tag before a string, and a parameter passed on to
 * preg_match. The injections helper runs every registered multi-host injector over each literal.
 * Its registrar records only the language an injection starts, so the tests see which literal gets
 * which language. The last test runs the inject-language intention through the host's command line
 * and reads the rewritten file back.
 */
package com.jetbrains.php.injection;

import com.intellij.idea.Main;
import com.intellij.lang.Language;
import com.intellij.lang.injection.MultiHostInjector;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpInjectorsTest {
  /** What the registered injectors inject into each string literal of the file, as "literal: language". */
  private static List<String> injections(Path folder, String code) throws Exception {
    Path path = Files.writeString(folder.resolve("a.php"), code);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    var file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByNioFile(path));
    List<String> found = new ArrayList<>();
    // Literals are visited in file order and injectors in registration order, so the list follows
    // that order; a literal nothing injects into adds no entry.
    for (StringLiteralExpression literal : PsiTreeUtil.findChildrenOfType(file, StringLiteralExpression.class)) {
      for (MultiHostInjector injector : MultiHostInjector.MULTIHOST_INJECTOR_EP_NAME.getExtensionList()) {
        // The registrar records a line only when an injection starts and ignores places,
        // completion and unparsable marks, so each entry stands for one started injection, however
        // many places it has.
        injector.getLanguagesToInject(new MultiHostRegistrar() {
          @Override
          public MultiHostRegistrar startInjecting(Language language) {
            found.add(literal.getText() + ": " + language.getID());
            return this;
          }

          @Override
          public MultiHostRegistrar addPlace(String prefix, String suffix, PsiLanguageInjectionHost host, TextRange range) {
            return this;
          }

          @Override
          public void doneInjecting() {
          }

          @Override
          public void frankensteinInjection(boolean unparsable) {
          }
        }, literal);
      }
    }
    return found;
  }

  @Test
  void languageAttributeOfTheParameterIsInjectedIntoTheArgument(@TempDir Path folder) throws Exception {
    // The attribute's class name is formatted in from the injector's own constant; only the first
    // parameter carries it, so 'aab' gets nothing.
    assertEquals(List.of("'/a+b/': PhpRegExp"), injections(folder, """
      <?php
      function matches(#[%s("RegExp")] string $pattern, string $text) {}
      matches('/a+b/', 'aab');
      """.formatted(PhpLanguageAttributeInjector.LANGUAGE_ATTRIBUTE_FQN)));
  }

  @Test
  void langDocTagNamesTheLanguageOfTheStringAfterIt(@TempDir Path folder) throws Exception {
    // a regular expression is injected as PHP's dialect of it
    assertEquals(List.of("'/a+/': PhpRegExp"), injections(folder, """
      <?php
      $pattern = /** @lang RegExp */ '/a+/';
      $other = '/b+/';
      """));
  }

  @Test
  void parameterPassedOnAsPregPatternGetsRegExp(@TempDir Path folder) throws Exception {
    // check has no attribute or tag, so the language can only come from $pattern being passed to
    // preg_match as its pattern; the subject 'x1' gets none.
    assertEquals(List.of("'/x\\d/': PhpRegExp"), injections(folder, """
      <?php
      function check($pattern, $subject) { return preg_match($pattern, $subject); }
      check('/x\\d/', 'x1');
      """));
  }

  @Test
  void injectLanguageIntentionAddsALangTagBeforeTheString(@TempDir Path folder) throws Exception {
    String code = "<?php\n$query = 'SELECT 1';\n";
    Path file = Files.writeString(folder.resolve("a.php"), code);
    // The caret offset is where SELECT starts, inside the literal.
    String offset = String.valueOf(code.indexOf("SELECT"));
    // Runs the intention through the host's main entry with the intention command, the file, the
    // offset and the intention's name; the test expects exit code 0.
    assertEquals(0, Main.INSTANCE.run(List.of("intention", file.toString(), offset, "PhpInjectLanguageIntention")));
    // The file on disk now has a @lang text tag before the string, and the string has moved to its
    // own line, indented by eight spaces.
    assertEquals("<?php\n$query = /** @lang text */\n        'SELECT 1';\n", Files.readString(file));
  }
}
