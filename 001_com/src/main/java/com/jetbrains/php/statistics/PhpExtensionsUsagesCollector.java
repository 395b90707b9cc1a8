/*
 * Reports which PHP extensions a project has configured. When the project's extension map is
 * empty, it sends a single "all extensions default" event. Otherwise it sends one event per entry,
 * with the enabled flag and the extension name. The name is checked by a custom validation rule
 * that accepts only known extensions.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventId;
import com.intellij.internal.statistic.eventLog.events.EventId2;
import com.intellij.internal.statistic.eventLog.validator.ValidationResultType;
import com.intellij.internal.statistic.eventLog.validator.rules.EventContext;
import com.intellij.internal.statistic.eventLog.validator.rules.impl.CustomValidationRule;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.PhpProjectConfigurableForm;
import com.jetbrains.php.config.PhpRuntimeConfiguration;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public final class PhpExtensionsUsagesCollector extends ProjectUsagesCollector {
    private static final EventLogGroup GROUP = new EventLogGroup("php.stubs", 3);
    private static final EventId ALL_EXTENSIONS_DEFAULT = GROUP.registerEvent("all.extensions.default");
    /**
     * The first field carries the map value (the enabled flag) and the second the map key, which
     * PhpExtensionValidator checks.
     */
    private static final EventId2<Boolean, String> EXTENSION = GROUP.registerEvent("extension",
                                                                                   EventFields.Enabled, 
                                                                                   EventFields.StringValidatedByCustomRule("name", PhpExtensionValidator.class));

    @Override
    public EventLogGroup getGroup() {
        return GROUP;
    }

    @NotNull
    @Override
    public Set<MetricEvent> getMetrics(@NotNull Project project) {
        final Map<String, Boolean> extensions = PhpRuntimeConfiguration.getInstance(project).getState().getExtensions();
        // An empty map stands for an untouched configuration and yields exactly one event with no
        // fields.
        if (extensions.isEmpty()) {
            return Collections.singleton(ALL_EXTENSIONS_DEFAULT.metric());
        }

        // Each map entry gives one event; because the result is a set, two entries that build
        // equal events end up as one.
        return StreamEx.of(extensions.entrySet())
                       .map(it -> EXTENSION.metric(it.getValue(), it.getKey()))
                       .toSet();
    }

    /**
     * The rule id returned here ties this rule to the name field it is registered for.
     */
    public static final class PhpExtensionValidator extends CustomValidationRule {
        @NotNull
        @Override
        public String getRuleId() {
            return "php_stub_extension";
        }

        @NotNull
        @Override
        protected ValidationResultType doValidate(@NotNull String data, @NotNull EventContext context) {
            // A name is accepted if it is a key of the extension-to-category map or is in the
            // white-listed third-party set; any other name is reported as third party.
            if (PhpProjectConfigurableForm.getExtensionToCategory().containsKey(data) || PhpRuntimeConfiguration.WHITE_LISTED_THIRD_PARTY_EXTENSIONS.contains(data)) {
                return ValidationResultType.ACCEPTED;
            } else {
                return ValidationResultType.THIRD_PARTY;
            }
        }
    }
}
