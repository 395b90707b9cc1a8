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

class PhpConfigurationInjectorTest {
  @AfterEach
  void forgetConfigFolder() {
    System.clearProperty("idea.config.path");
  }

  @Test
  void configuredPhpInjectionGoesWhereItsPlaceAcceptsUnlessALangTagChooses(@TempDir Path folder, @TempDir Path config)
    throws Exception {
    Files.createDirectories(config.resolve("options"));
    Files.writeString(config.resolve("options/IntelliLang.xml"), """
      <application><component name="LanguageInjectionConfiguration">
        <injection language="JSON" injector-id="php"><place><![CDATA[phpLiteralExpression("JSON")]]></place></injection>
        <injection language="HTML" injector-id="java"><place><![CDATA[phpLiteralExpression("TEXT")]]></place></injection>
      </component></application>
      """);
    System.setProperty("idea.config.path", config.toString());
    Path path = Files.writeString(folder.resolve("a.php"), """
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
      """);
    PluginTestUtil.startApplication();
    var file = PsiManager.getInstance(PluginTestUtil.openProject(folder)).findFile(LocalFileSystem.getInstance().findFileByNioFile(path));
    var injector = MultiHostInjector.MULTIHOST_INJECTOR_EP_NAME.findExtensionOrFail(PhpConfigurationInjector.class);
    List<String> languages = new ArrayList<>();
    for (StringLiteralExpression literal : PsiTreeUtil.findChildrenOfType(file, StringLiteralExpression.class)) {
      Pair<?, com.intellij.lang.Language> language = injector.getInjectedLanguage(literal);
      languages.add(literal.getName() + ": " + (language == null ? null : language.getSecond().getID()));
    }
    // only the php support's injections count; the @lang tag leaves the choice to the comment injector
    assertEquals(List.of("JSON: JSON", "TEXT: null", "JSON: null"), languages);
  }
}
