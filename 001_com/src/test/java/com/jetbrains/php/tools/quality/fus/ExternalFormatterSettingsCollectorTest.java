/*
 * Checks that the usage-statistics collector reports the external formatter chosen in a project's
 * saved settings. The test writes a settings file that names PHP_CBF, opens the project and
 * expects exactly one metric, whose data is that enum value.
 */
package com.jetbrains.php.tools.quality.fus;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.openapi.project.Project;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.tools.quality.QualityToolsExternalFormatterConfiguration.ExternalFormatter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ExternalFormatterSettingsCollectorTest {
  @Test
  void reportsTheProjectsExternalFormatter(@TempDir Path folder) throws Exception {
    Files.createDirectories(folder.resolve(".idea"));
    Files.writeString(folder.resolve(".idea/php.xml"), "<project version=\"4\"><component name=\"PhpExternalFormatter\">" +
                                                       "<option name=\"externalFormatter\" value=\"PHP_CBF\"/></component></project>");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    // getMetrics gets null as its second argument. Comparing the whole list, not just one element,
    // shows that no other metric is reported for this project.
    assertEquals(List.of(ExternalFormatter.PHP_CBF), new ExternalFormatterSettingsCollector().getMetrics(project, null).stream()
      .map(MetricEvent::getData).toList());
  }
}
