/*
 * Reports which of a fixed list of attributes from the \JetBrains\PhpStorm namespace appear in the
 * project's sources, emitting one event per attribute found. getMetrics queries the PHP attribute
 * stub index once per name. Read access and smart mode are requested because these index queries
 * need them.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventId1;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpAttributeIndex;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public final class PhpJBAttributeUsagesCollector extends ProjectUsagesCollector {
  private static final EventLogGroup GROUP = new EventLogGroup("php.jb.attributes.usages", 1);

  /**
   * Each name is used as a search key and also as an allowed value of the logged name field, so
   * only these names can be reported.
   */
  private static final List<String> JB_ATTRIBUTES = List.of("ArrayShape",
                                                           "Deprecated",
                                                           "ExpectedValues",
                                                           "Immutable",
                                                           "Language",
                                                           "NoReturn",
                                                           "Pure"
                                                           );

  private static final EventId1<String> ATTRIBUTE_USAGE =
    GROUP.registerEvent("attribute.usage", EventFields.String("name", JB_ATTRIBUTES));

  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }

  @Override
  protected boolean requiresReadAccess() {
    return true;
  }

  @Override
  protected boolean requiresSmartMode() {
    return true;
  }

  @NotNull
  @Override
  protected Set<MetricEvent> getMetrics(@NotNull Project project) {
    // Yields at most one event per listed attribute; because the result is a set, the same name
    // cannot appear twice.
    return JB_ATTRIBUTES.stream()
      .filter(attribute -> usageExistsInSourceCode(project, attribute))
      .map(ATTRIBUTE_USAGE::metric)
      .collect(Collectors.toSet());
  }

  /**
   * The index key is the lowercased fully qualified name; for example, "Pure" becomes
   * "\jetbrains\phpstorm\pure". The search is limited to project scope.
   */
  private static boolean usageExistsInSourceCode(Project project, final String name) {
    Ref<Boolean> res = new Ref<>(false);
    StubIndex.getInstance().processElements(
      PhpAttributeIndex.KEY,
      StringUtil.toLowerCase("\\JetBrains\\PhpStorm\\" + name),
      project,
      GlobalSearchScope.projectScope(project),
      PhpAttribute.class,
      attribute -> {
        // Returning false stops processing after the first match, because only whether a usage
        // exists matters. Ref carries the result out of the lambda, which cannot assign a local
        // variable.
        res.set(true);
        return false;
      }
    );
    return res.get();
  }
}
