/*
 * At project startup, finds which of the two known quality-tool plugins are disabled, then scans
 * indexed PHPDoc tag names for tags prefixed with those plugins' names. For each plugin whose tags
 * are used in the project, it shows a suggestion notification with an action that enables that
 * plugin. The index scan runs as a non-blocking read action once indexing has finished, and the
 * notifications are posted on the UI thread.
 */
package com.jetbrains.php;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpDocTagNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFlatCollectionIndexBase;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class PhpPluginSuggestionsActivity implements StartupActivity {
  /**
   * Each key serves both as the tag prefix searched for and as the name shown in the notification;
   * each value identifies the plugin to enable.
   */
  private static final Map<@NlsSafe String, PluginId> PLUGIN_NAMES_TO_IDS =
    Map.of("Psalm", PluginId.getId("com.intellij.php.psalm"),
           "PHPStan", PluginId.getId("com.intellij.php.tools.quality.phpstan"));
  
  @Override
  public void runActivity(@NotNull Project project) {
    // Only disabled plugins are collected; an enabled plugin needs no suggestion.
    Collection<String> dependencies = new HashSet<>();
    for (Map.Entry<String, PluginId> e : PLUGIN_NAMES_TO_IDS.entrySet()) {
      if (PluginManagerCore.isDisabled(e.getValue())) {
        dependencies.add(e.getKey());
      }
    }
    if (!dependencies.isEmpty()) {
      // inSmartMode waits until indexes are ready, because the scan reads the doc-tag index.
      ReadAction.nonBlocking(() -> getPluginNamesToEnable(project, dependencies)).inSmartMode(project)
        .finishOnUiThread(ModalityState.nonModal(), names -> names.forEach(name -> notify(project, name)))
        .submit(AppExecutorUtil.getAppExecutorService());
    }
  }

  private static void notify(@NotNull Project project, @NotNull @NlsSafe String name) {
    Notification notification = new Notification(
      "PHP Plugin Suggestion",
      PhpBundle.message("notification.content.usage.found.in.project", name),
      NotificationType.INFORMATION);
    notification.setSuggestionType(true)
      .addAction(new AnAction(PhpBundle.message("action.enable.plugin.text", name)) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
          // Expiring the notification removes it, so the enable action cannot be triggered again
          // from it.
          notification.expire();
          // The name always comes from a key of the map, so this lookup finds an id.
          PluginId id = PLUGIN_NAMES_TO_IDS.get(name);
          PluginManagerCore.enablePlugin(id);
        }
      })
      .notify(project);
  }

  @SuppressWarnings("UnstableApiUsage")
  private static @NotNull Collection<@NlsSafe String> getPluginNamesToEnable(@NotNull Project project, Collection<String> dependencies) {
    if (dependencies.isEmpty()) {
      return Collections.emptySet();
    }
    Collection<@NlsSafe String> res = new HashSet<>();
    PhpFlatCollectionIndexBase.processValues(PhpDocTagNameIndex.KEY,
                                             (file, value) -> {
                                               for (String customTag : value) {
                                                 for (String dependency : dependencies) {
                                                   // For example, tag "@psalm-suppress" matches "Psalm"
                                                   // because the prefix "@Psalm-" is compared ignoring
                                                   // case, while "@psalmfoo" does not match.
                                                   if (StringUtil.startsWithIgnoreCase(customTag, "@" + dependency + "-")) {
                                                     res.add(dependency);
                                                   }
                                                 }
                                               }
                                               // Scanning continues only while fewer than two names
                                               // are found; the map holds two plugins, so once both
                                               // are found nothing more can be added.
                                               return res.size() < 2;
                                             }, GlobalSearchScope.allScope(project));
    return res;
  }
}
