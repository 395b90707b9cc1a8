/*
 * Counts PHP interpreters by naming style for usage statistics, separately for IDE-level and
 * project-level interpreters. collectMetrics keeps the interpreters of one scope and splits them
 * into a local list and lists grouped by remote credentials type. For each list, the private
 * collectMetrics sorts interpreters into three disjoint buckets: names equal to the suggested name
 * (optionally with a " (N)" counter), other names containing the suggested name, and all the rest.
 * Each bucket becomes a counter event tagged with the scope and the interpreter type.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.beans.MetricEventUtilKt;
import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventPair;
import com.intellij.internal.statistic.eventLog.events.StringEventField;
import com.intellij.internal.statistic.eventLog.events.VarargEventId;
import com.intellij.internal.statistic.service.fus.collectors.ApplicationUsagesCollector;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.internal.statistic.utils.PluginInfoDetectorKt;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManager;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.phpInfo.PhpInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import one.util.streamex.MoreCollectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDefaultNameInterpretersCollectorHelper {
    /**
     * One stateless instance shared by both nested collectors; every call works only on its
     * arguments.
     */
    private static final PhpDefaultNameInterpretersCollectorHelper ourDefaultNameCollector =
        new PhpDefaultNameInterpretersCollectorHelper();
    private static final String LOCAL = "local";

    /**
     * Allowed values for the type tag; names of remote types from other plugins are collapsed to
     * "third.party".
     */
    private static final StringEventField INTERPRETER_TYPE_FIELD = EventFields.String("interpreter_type", List.of(
        "third.party", LOCAL, "vagrant", "docker", "docker-compose", "ssh-credentials", "web-deployment"));
    /**
     * All three counter events share this group, and both nested collectors report it.
     */
    private static final EventLogGroup GROUP = new EventLogGroup("php.interpreters.default.name", 3);
    private static final StringEventField LEVEL = EventFields.String("level", List.of("ide", "project"));
    private static final VarargEventId DEFAULT_NAME_METRIC =
        GROUP.registerVarargEvent("default.name", EventFields.Count, LEVEL, INTERPRETER_TYPE_FIELD);
    private static final VarargEventId EXTENDED_NAME_METRIC =
        GROUP.registerVarargEvent("extended.name", EventFields.Count, LEVEL, INTERPRETER_TYPE_FIELD);
    private static final VarargEventId CUSTOM_NAME_METRIC =
        GROUP.registerVarargEvent("custom.name", EventFields.Count, LEVEL, INTERPRETER_TYPE_FIELD);

    @NotNull
    public Set<MetricEvent> collectMetrics(@Nullable Project project) {
        // The application collector passes null and the project collector passes a project, so
        // each interpreter is counted in exactly one scope.
        final boolean requiredIsProjectLevel = project != null;
        final PhpInterpretersManager manager = PhpInterpretersManagerImpl.getInstance(project);
        if (manager == null) return Collections.emptySet();

        final Set<MetricEvent> metrics = new HashSet<>();

        // Local interpreters are counted together under the type tag "local", with a null
        // credentials type.
        final List<PhpInterpreter> local = manager.getInterpreters().stream()
            .filter(interpreter -> interpreter.isProjectLevel() == requiredIsProjectLevel)
            .filter(interpreter -> !interpreter.isRemote())
            .collect(Collectors.toList());
        collectMetrics(project, null, local, metrics);

        // Remote interpreters are grouped by connection type, so each type gets its own set of
        // three counters.
        final Map<CredentialsType, List<PhpInterpreter>> remote = manager.getInterpreters().stream()
            .filter(interpreter -> interpreter.isProjectLevel() == requiredIsProjectLevel)
            .filter(interpreter -> interpreter.getPhpSdkAdditionalData() instanceof RemoteSdkAdditionalData)
            .collect(Collectors.groupingBy(interpreter -> ((RemoteSdkAdditionalData)interpreter.getPhpSdkAdditionalData()).getRemoteConnectionType(),
                Collectors.mapping(Function.identity(), Collectors.toList())));
        for (Map.Entry<CredentialsType, List<PhpInterpreter>> entry : remote.entrySet()) {
            collectMetrics(project, entry.getKey(), entry.getValue(), metrics);
        }

        return metrics;
    }

    /**
     * With one list and its type, adds up to three counter events to the shared metrics set
     * through addCounterIfNotZero, which skips zero counts.
     */
    private static void collectMetrics(@Nullable Project project,
                                       @Nullable CredentialsType type,
                                       @NotNull List<PhpInterpreter> interpreters,
                                       @NotNull Set<MetricEvent> metrics) {
        // Despite the variable names, this list holds the interpreters whose name is not a default
        // name, and defaultNameInterpreters is its size.
        final List<PhpInterpreter> withCustomName = ContainerUtil.filter(interpreters, it -> !isDefaultName(project, it));
        final int defaultNameInterpreters = withCustomName.size();
        // Only names that are not default are checked here, so the extended bucket never overlaps
        // the default bucket.
        final int extendedDefaultNameInterpreters =
            (int)withCustomName.stream().filter(it -> isExtendedDefaultName(project, it)).collect(MoreCollectors.countingInt());

        // True for local interpreters, or when the plugin info for the credentials type's class
        // reports it as developed by the platform vendor; otherwise the real type name is hidden.
        final boolean external =
            type == null || PluginInfoDetectorKt.getPluginInfo(type.getClass()).isDevelopedByJetBrains();
        final String typeName = type == null ? LOCAL :
                                (external ? escapeUsageKey(type.getName()) : "third.party");

        final List<EventPair<?>> data = new ArrayList<>();
        data.add(LEVEL.with(project == null ? "ide" : "project"));
        data.add(INTERPRETER_TYPE_FIELD.with(typeName));
        // With 5 interpreters where 2 are not default names and 1 of those contains the suggested
        // name: default gets 3, extended gets 1, custom gets 1.
        MetricEventUtilKt.addCounterIfNotZero(metrics, DEFAULT_NAME_METRIC, interpreters.size() - defaultNameInterpreters, data);
        MetricEventUtilKt.addCounterIfNotZero(metrics, EXTENDED_NAME_METRIC, extendedDefaultNameInterpreters, data);
        MetricEventUtilKt.addCounterIfNotZero(metrics, CUSTOM_NAME_METRIC, defaultNameInterpreters - extendedDefaultNameInterpreters, data);
    }

    /**
     * Lowercases the name and swaps spaces for hyphens, so "Docker Compose" becomes
     * "docker-compose" to match the tag's allowed values.
     */
    @NotNull
    private static String escapeUsageKey(@NotNull String key) {
        return StringUtil.replace(StringUtil.toLowerCase(key), " ", "-");
    }

    /**
     * Compares the name with the one suggested from the interpreter's cached PHP info, looked up
     * by the interpreter's own name.
     */
    public static boolean isDefaultName(@Nullable Project project, @NotNull PhpInterpreter interpreter) {
        final String name = interpreter.getName();
        final PhpInfo info = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(name);
        final String suggested = interpreter.getPhpSdkAdditionalData().suggestName(info);
        if (StringUtil.equals(suggested, name)) return true;
        // Accepts numbered duplicates: with suggested "PHP 8.1", the name "PHP 8.1 (2)" matches,
        // but "PHP 8.1 (0)" and "PHP 8.1 x" do not.
        return StringUtil.startsWith(name, suggested) && isCounterPrefix(name, suggested.length());
    }

    // Checks that the name continues at prefixStart with " (N)" where N is a positive number
    private static boolean isCounterPrefix(@NotNull String name, int prefixStart) {
        final int len = name.length();
        // " (N)" needs at least four characters after the prefix, so a name that is too short
        // cannot hold a counter.
        if (len <= prefixStart + 3) return false;
        if (name.charAt(len - 1) != ')' || name.charAt(prefixStart) != ' ' || name.charAt(prefixStart + 1) != '(') return false;
        // For "PHP 8.1 (2)" with prefixStart 7, the tail is substring(9, 10) = "2", which parses
        // to 2 and passes.
        final String tail = name.substring(prefixStart + 2, len - 1);
        try {
            return Integer.parseInt(tail) > 0;
        }
        catch (Exception e) {
            // Non-numeric or overflowing text makes parseInt throw, and that counts as no counter.
            return false;
        }
    }

    /**
     * Case-insensitive containment, so "My php 8.1 box" counts when the suggested name is "PHP
     * 8.1".
     */
    public static boolean isExtendedDefaultName(@Nullable Project project, @NotNull PhpInterpreter interpreter) {
        final PhpInfo info = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreter.getName());
        final String suggested = interpreter.getPhpSdkAdditionalData().suggestName(info);
        return StringUtil.containsIgnoreCase(interpreter.getName(), suggested);
    }

    /**
     * Reports the IDE-level interpreters by passing a null project.
     */
    public static final class ApplicationUsageCollector extends ApplicationUsagesCollector {
        @NotNull
        @Override
        public Set<MetricEvent> getMetrics() {
            return ourDefaultNameCollector.collectMetrics(null);
        }

        @Override
        public EventLogGroup getGroup() {
            return GROUP;
        }
    }

    /**
     * Reports the interpreters of the given project only.
     */
    public static final class ProjectUsageCollector extends ProjectUsagesCollector {

        @NotNull
        @Override
        public Set<MetricEvent> getMetrics(@NotNull Project project) {
            return ourDefaultNameCollector.collectMetrics(project);
        }

        @Override
        public EventLogGroup getGroup() {
            return GROUP;
        }
    }
}
