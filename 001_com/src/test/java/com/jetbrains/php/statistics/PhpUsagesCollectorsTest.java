/*
 * Opens a project in a temporary folder and compares the metrics of several PHP usage collectors,
 * each turned into its text, with expected sets. The cases cover Pure and exit-point attributes
 * used in code, include path entries counted by kind, analysis settings, and stub extensions. The
 * last case also covers the validator that decides whether an extension name is reported as known.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.eventLog.validator.ValidationResultType;
import com.intellij.openapi.project.Project;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.config.PhpAnalysisConfiguration;
import com.jetbrains.php.config.library.PhpIncludePathManager;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpAttributeExpectedArgumentsProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpUsagesCollectorsTest {
  /**
   * Turns each metric into its toString text; the TreeSet drops repeats and sorts them, so
   * comparisons are between plain strings and failures print in a stable order.
   */
  private static Set<String> texts(Set<MetricEvent> metrics) {
    TreeSet<String> texts = new TreeSet<>();
    metrics.forEach(metric -> texts.add(metric.toString()));
    return texts;
  }

  @Test
  void theMakersAttributesInUseAreReportedOnce(@TempDir Path folder) throws Exception {
    // Two functions carry Pure, imported by the use line, and one carries the exit point attribute
    // by its full name. The expected set holds one entry per attribute, so using Pure twice is
    // reported once.
    Files.writeString(folder.resolve("a.php"), """
      <?php
      use %s;
      #[Pure] function a() { return 1; }
      #[Pure] function b() { return 2; }
      #[%s] function c() { exit; }
      """.formatted(PhpLangUtil.toName(PhpSideEffectDetector.PURE_ATTRIBUTE_FQN),
                    PhpAttributeExpectedArgumentsProvider.EXIT_POINT_ATTRIBUTE_FQN));
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    assertEquals(Set.of("php.jb.attributes.usages.attribute.usage v1=NoReturn", "php.jb.attributes.usages.attribute.usage v1=Pure"),
                 texts(new PhpJBAttributeUsagesCollector().getMetrics(project, null)));
  }

  @Test
  void includePathEntriesAreCountedByKindAndZeroCountsLeftOut(@TempDir Path folder) throws Exception {
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PhpIncludePathUsagesCollector collector = new PhpIncludePathUsagesCollector();
    // With no include path set the collector returns no metric at all, not even counts of zero.
    assertEquals(Set.of(), collector.getMetrics(project, null));

    // Two absolute paths and one relative path give all=3, absolute=2 and relative=1, and
    // non.composer is 3 as well for these entries.
    PhpIncludePathManager.getInstance(project).setIncludePath(List.of("/usr/share/php", "/opt/lib", "lib"));
    assertEquals(Set.of("php.include.path.custom.absolute v3=[count=2]", "php.include.path.custom.all v3=[count=3]",
                        "php.include.path.custom.non.composer v3=[count=3]", "php.include.path.custom.relative v3=[count=1]"),
                 texts(collector.getMetrics(project, null)));
  }

  @Test
  void analysisSettingsAreReportedAsTheProjectHasThem(@TempDir Path folder) throws Exception {
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PhpAnalysisConfiguration configuration = PhpAnalysisConfiguration.getInstance(project);
    // Two exception names, so unchecked.exceptions reports 2.
    configuration.setUncheckedExceptions(Set.of("\\LogicException", "\\RuntimeException"));
    configuration.setSkipConstantParams(true);
    Set<String> metrics = texts(new PhpAnalysisSettingsUsageCollector().getMetrics(project, null));
    // all four settings, the count of custom format functions too though it is zero
    assertEquals(4, metrics.size(), metrics.toString());
    // Only three values are pinned by text; the fourth metric is checked by the size assertion
    // alone.
    assertTrue(metrics.containsAll(Set.of("php.config.analysis.custom.format.functions v3=0",
                                          "php.config.analysis.unchecked.exceptions v3=2",
                                          "php.config.analysis.skip.constant.params v3=true")), metrics.toString());
  }

  @Test
  void stubExtensionsReportedByNameOnlyWhenKnown(@TempDir Path folder) throws Exception {
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    // A fresh project reports a single default-extensions metric whose value is null.
    assertEquals(Set.of("php.stubs.all.extensions.default v3=null"), texts(new PhpExtensionsUsagesCollector().getMetrics(project, null)));

    PhpExtensionsUsagesCollector.PhpExtensionValidator validator = new PhpExtensionsUsagesCollector.PhpExtensionValidator();
    assertEquals(ValidationResultType.ACCEPTED, validator.validate("json", null));
    // A name the validator knows, such as json, is accepted, while an unknown name is marked
    // THIRD_PARTY instead.
    assertEquals(ValidationResultType.THIRD_PARTY, validator.validate("my_private_extension", null));
  }
}
