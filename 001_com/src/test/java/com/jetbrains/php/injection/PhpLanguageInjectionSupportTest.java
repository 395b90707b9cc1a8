/*
 * Checks the two injectors that work through the php injection support: one applies injections
 * configured in IntelliLang.xml, the other reads language= comments. The languages helper writes
 * the code to a file, opens a project and looks up the given injector among the registered
 * multi-host injectors. For each string literal it records the language that injector's
 * getInjectedLanguage returns. The configuration test sets idea.config.path to a temporary folder
 * before the helper starts the application, and the AfterEach hook clears the property again.
 */
package com.jetbrains.php.injection;

import com.intellij.lang.injection.MultiHostInjector;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The injections that go through the "php" injection support: configured ones and those a comment asks for. */
class PhpLanguageInjectionSupportTest {
  @AfterEach
  void forgetConfigFolder() {
    // Cleared after each test so a later test does not read the configuration from this test's
    // temporary folder.
    System.clearProperty("idea.config.path");
  }

  /** The language the registered injector of the class finds for each string literal of the code, as "literal: id". */
  private static List<String> languages(Class<? extends PhpInjectorBase> injectorClass, Path folder, String code) throws Exception {
    Path path = Files.writeString(folder.resolve("a.php"), code);
    PluginTestUtil.startApplication();
    var file = PsiManager.getInstance(PluginTestUtil.openProject(folder)).findFile(LocalFileSystem.getInstance().findFileByNioFile(path));
    // findExtensionOrFail throws if no injector of exactly that class is registered.
    var injector = MultiHostInjector.MULTIHOST_INJECTOR_EP_NAME.findExtensionOrFail(injectorClass);
    List<String> languages = new ArrayList<>();
    for (StringLiteralExpression literal : PsiTreeUtil.findChildrenOfType(file, StringLiteralExpression.class)) {
      Pair<?, com.intellij.lang.Language> language = injector.getInjectedLanguage(literal);
      // Only the literal's first line is kept, so a heredoc shows as its opening <<<LABEL; a
      // literal the injector gives no language shows as null.
      languages.add(literal.getText().lines().findFirst().orElseThrow() + ": " + (language == null ? null : language.getSecond().getID()));
    }
    return languages;
  }

  @Test
  void configuredPhpInjectionGoesWhereItsPlaceAcceptsUnlessALangTagChooses(@TempDir Path folder, @TempDir Path config)
    throws Exception {
    Files.createDirectories(config.resolve("options"));
    // Two injections: JSON for the php injector on literals matching phpLiteralExpression("JSON"),
    // and HTML for the java injector on those matching "TEXT"; the expected result shows only the
    // first.
    Files.writeString(config.resolve("options/IntelliLang.xml"), """
      <application><component name="LanguageInjectionConfiguration">
        <injection language="JSON" injector-id="php"><place><![CDATA[phpLiteralExpression("JSON")]]></place></injection>
        <injection language="HTML" injector-id="java"><place><![CDATA[phpLiteralExpression("TEXT")]]></place></injection>
      </component></application>
      """);
    // Set before languages starts the application and opens the project, and cleared again by the
    // AfterEach hook.
    System.setProperty("idea.config.path", config.toString());
    // only the php support's injections count; the @lang tag leaves the choice to the comment injector
    assertEquals(List.of("<<<JSON: JSON", "<<<TEXT: null", "<<<JSON: null"), languages(PhpConfigurationInjector.class, folder, """
      <?php
      $a = <<<JSON
      {"a": 1}
      JSON;
      $b = <<<TEXT
      {"b": 2}
      TEXT;
      $c = /** @lang PHP */ <<<JSON
      echo 1;
      JSON;
      """));
  }

  @Test
  void languageCommentInTheStatementNamesTheLanguage(@TempDir Path folder) throws Exception {
    // A comment on the line before a statement covers the literal in it, and an inline block
    // comment covers the argument it precedes; $c has no comment and gets null.
    assertEquals(List.of("'{}': JSON", "'[]': JSON", "'<b/>': null"), languages(PhpCommentInjector.class, folder, """
      <?php
      // language=JSON
      $a = '{}';
      $b = f(/* language=JSON */ '[]');
      $c = '<b/>';
      """));
  }
}
