/*
 * Checks how PhpSettingsUsageCollector reports the project's PHP code style. It is reported as
 * default on a fresh project, as the name of a predefined style once one is applied, and as edited
 * once a setting moves away from that style. The helper keeps only the code style metric and cuts
 * its text down to the value.
 */
package com.jetbrains.php.statistics;

import com.intellij.application.options.CodeStyle;
import com.intellij.openapi.project.Project;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.formatter.ui.predefinedStyle.PSR12CodeStyle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpSettingsUsageCollectorTest {
  /** The value of the code style event (its group's version grows with the language levels). */
  private static List<String> codeStyle(Project project) {
    // Each metric is matched by the prefix of its text; the value is everything after the first
    // '=', so "php.config.php.code.style ...=PSR12" yields PSR12.
    return new PhpSettingsUsageCollector().getMetrics(project).stream().map(Object::toString)
      .filter(text -> text.startsWith("php.config.php.code.style")).map(text -> text.substring(text.indexOf('=') + 1)).toList();
  }

  @Test
  void codeStyleIsReportedAsDefaultPredefinedOrEdited(@TempDir Path folder) throws Exception {
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    assertEquals(List.of("default"), codeStyle(project));

    new PSR12CodeStyle().apply(CodeStyle.getSettings(project));
    assertEquals(List.of("PSR12"), codeStyle(project));

    // Changing the right margin after applying PSR12 makes the settings differ from that style, so
    // the value becomes edited.
    CodeStyle.getSettings(project).getCommonSettings(PhpLanguage.INSTANCE).RIGHT_MARGIN = 100;
    assertEquals(List.of("edited"), codeStyle(project));
  }
}
