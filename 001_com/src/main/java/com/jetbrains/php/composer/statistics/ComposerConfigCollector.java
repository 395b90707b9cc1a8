/*
 * Collects project-level usage statistics about how Composer is set up and used, for the
 * "php.composer.config" event log group. getMetrics always adds a JSON-discovery event and an
 * executor event, and adds sync, per-package, repository and installed-package events only when a
 * main config path is set. Version strings from configs and from installed packages pass through
 * trimMinorVersion, which cuts full versions down to major.minor before logging. Config files are
 * read through parseJson, which turns read and parse failures into null so a broken composer.json
 * is skipped instead of failing the collection.
 */
package com.jetbrains.php.composer.statistics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.BooleanEventField;
import com.intellij.internal.statistic.eventLog.events.EventField;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventId2;
import com.intellij.internal.statistic.eventLog.events.EventPair;
import com.intellij.internal.statistic.eventLog.events.IntEventField;
import com.intellij.internal.statistic.eventLog.events.StringEventField;
import com.intellij.internal.statistic.eventLog.events.StringListEventField;
import com.intellij.internal.statistic.eventLog.events.VarargEventId;
import com.intellij.internal.statistic.eventLog.validator.rules.impl.LocalFileCustomValidationRule;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.actions.update.ComposerInstalledPackagesService;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.composer.execution.ComposerExecution;
import com.jetbrains.php.composer.execution.executable.ExecutableComposerExecution;
import com.jetbrains.php.composer.execution.phar.PharComposerExecution;
import com.jetbrains.php.composer.lib.ComposerLibraryService;
import com.jetbrains.php.composer.lib.ComposerLibraryServiceFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

public final class ComposerConfigCollector extends ProjectUsagesCollector {

  private static final EventLogGroup GROUP = new EventLogGroup("php.composer.config", 11);

  /**
   * The allowed values match, one for one, the strings that getComposerJsonStatus can return.
   */
  public static final StringEventField JSON_STATE = EventFields.String("state",
                                                                       List.of("configured", "foundInBaseDir", "foundOutOfBaseDir", "none"));

  public static final EventField<Integer> JSON_IN_SUBDIRS = EventFields.RoundedInt("json_in_subdirs");

  public static final EventField<Integer> CONFIGURED_SUBPROJECTS = EventFields.RoundedInt("configured_subprojects");

  public static final IntEventField MAX_DEPTH = EventFields.Int("max_depth");

  /**
   * Each entry in the list must match the shared "version" regexp; getPhpVersions fills it.
   */
  public static final StringListEventField PHP_VERSIONS = EventFields.StringListValidatedByRegexp("php_versions", "version");

  private static final BooleanEventField CUSTOM_VENDOR_DIR = EventFields.Boolean("custom_vendor_dir");
  /**
   * Filled by getJsonMetric, which supplies all six fields in a single event.
   */
  private static final VarargEventId JSON = GROUP.registerVarargEvent("json", JSON_STATE, JSON_IN_SUBDIRS, CONFIGURED_SUBPROJECTS,
                                                                      MAX_DEPTH, PHP_VERSIONS, CUSTOM_VENDOR_DIR);

  private static final EventId2<Boolean, ComposerDataService.SynchronizationState> SYNC =
    GROUP.registerEvent(
      "sync", EventFields.Boolean("libs"), EventFields.Enum("settings", ComposerDataService.SynchronizationState.class));

  /**
   * Package names are checked by ComposerPackageWhitelistRule, declared at the end of this class,
   * rather than by a fixed list.
   */
  private static final StringEventField NAME = EventFields.StringValidatedByCustomRule("name", ComposerPackageWhitelistRule.class);
  private static final BooleanEventField DEV = EventFields.Boolean("dev");

  /**
   * Accepts either one of the literal values or anything matching the version regexp; "undefined"
   * is what parseVersions emits when no version could be parsed.
   */
  private static final StringEventField VERSION = new StringEventField("version") {
    @Override
    public @NotNull List<String> getValidationRule() {
      return List.of("{enum:any|master|branch|undefined}", "{regexp#version}");
    }
  };
  /**
   * addPackages fills this from the toString of each parsed version's constraint.
   */
  private static final StringEventField CONSTRAINT = EventFields.String("constraint", List.of(">", ">=", "-", "~", "^", "="));
  private static final VarargEventId PACKAGE = GROUP.registerVarargEvent("package", NAME, DEV, VERSION, CONSTRAINT);

  private static final EventId2<String, String> INSTALLED_PACKAGE = GROUP.registerEvent("installed_package", NAME, VERSION);

  private static final StringEventField REPOSITORY_TYPE =
    EventFields.String("repository_type", List.of("composer", "vcs", "git", "svn", "fossil", "hg", "pear", "package", "artifact", "path"));

  private static final VarargEventId REPOSITORY = GROUP.registerVarargEvent("repository", REPOSITORY_TYPE);

  /**
   * Besides "unknown", the values are the simple names of the three execution classes that
   * getExecutorMetric recognizes.
   */
  private static final StringEventField TYPE = EventFields.String("type", List.of(
    "unknown", "ExecutableComposerExecution", "PharComposerExecution", "ComposerRemoteInterpreterExecution"
  ));
  private static final BooleanEventField CONFIGURED = EventFields.Boolean("configured");
  private static final BooleanEventField DEFAULT_FIELD = EventFields.Boolean("default");
  private static final StringEventField INTERPRETER_TYPE = EventFields.String("interpreterType", List.of(
    "third.party", "unconfigured", "lost", "corrupted",
    "local", "vagrant", "docker", "docker-compose", "ssh-credentials", "web-deployment"
  ));

  private static final VarargEventId EXECUTOR = GROUP.registerVarargEvent("executor", TYPE, CONFIGURED, DEFAULT_FIELD, INTERPRETER_TYPE);

  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }

  @Override
  public @NotNull Set<MetricEvent> getMetrics(@NotNull Project project) {
    Set<MetricEvent> result = new HashSet<>();

    result.add(getJsonMetric(project));

    // A blank or whitespace-only path counts as not configured, so sync, package, repository and
    // installed-package events are skipped for it.
    if (!StringUtil.isEmptyOrSpaces(ComposerConfigManager.getInstance(project).getMainConfigPath())) {
      result.add(getSyncMetrics(project));
      result.addAll(getConfigsMetrics(project));
      result.addAll(getInstalledPackagesMetric(project));
    }

    result.add(getExecutorMetric(project));

    return result;
  }

  /**
   * Finds every composer.json in the project's full search scope through the filename index,
   * inside a non-blocking read action run synchronously on the calling thread. The state field is
   * computed from all found files, vendor ones included, while the PHP versions and sub-project
   * counts use only files outside vendor directories.
   */
  public MetricEvent getJsonMetric(@NotNull Project project) {
    Collection<VirtualFile> composerJsonFiles = ReadAction.nonBlocking(() -> FilenameIndex.getVirtualFilesByName(
      "composer.json", GlobalSearchScope.allScope(project))).executeSynchronously();

    // ignore all \vendor\ JSON files
    List<VirtualFile> outsideVendor = ContainerUtil.filter(composerJsonFiles, c -> !c.getPath().contains("/vendor/"));

    ComposerConfigManager configManager = ComposerConfigManager.getInstance(project);
    // Without a configured main config, the composer.json directly in the guessed project
    // directory stands in as the main one; it may still be null.
    VirtualFile mainConfig = configManager.getMainConfig() != null ? configManager.getMainConfig() : findMainConfig(project);
    // For example, a root composer.json plus two in package folders, all outside vendor, gives two
    // sub-projects when the root file is the main config.
    List<VirtualFile> subProjects = ContainerUtil.filter(outsideVendor, f -> !f.equals(mainConfig));

    return JSON.metric(
      JSON_STATE.with(getComposerJsonStatus(project, composerJsonFiles)),
      PHP_VERSIONS.with(getPhpVersions(outsideVendor)),
      CONFIGURED_SUBPROJECTS.with(configManager.getSubProjectConfigs().size()),
      JSON_IN_SUBDIRS.with(subProjects.size()),
      MAX_DEPTH.with(countMaxDepth(project, subProjects)),
      CUSTOM_VENDOR_DIR.with(hasCustomVendorDir(project, configManager))
    );
  }

  /**
   * Returns true as soon as any config's resolved vendor directory has a name other than "vendor",
   * ignoring case. Configs whose vendor directory is null are skipped, and with no configs the
   * result is false.
   */
  private static boolean hasCustomVendorDir(@NotNull Project project, ComposerConfigManager configManager) {
    for (VirtualFile config : configManager.getAllConfigs()) {
      ComposerLibraryService libraryService = ComposerLibraryServiceFactory.getInstance(project, config);
      VirtualFile vendorDir = libraryService.getVendorDir();
      if (vendorDir != null &&
          !vendorDir.getName().equalsIgnoreCase("vendor")) {
        return true;
      }
    }

    return false;
  }

  /**
   * Depth is the number of '/' in each file's path relative to the project directory, so
   * "packages/api/composer.json" counts as 2. Files outside the project directory have no relative
   * path and are dropped; with no remaining files, or no project directory, the result is 0.
   */
  private static int countMaxDepth(@NotNull Project project, List<VirtualFile> subProjects) {
    VirtualFile projectDir = ProjectUtil.guessProjectDir(project);
    if (projectDir == null) return 0;

    return subProjects.stream()
      .map(v -> VfsUtilCore.getRelativePath(v, projectDir))
      .filter(Objects::nonNull)
      .map(p -> StringUtil.countChars(p, '/'))
      .max(Integer::compare)
      .orElse(0);
  }

  /**
   * Collects the distinct PHP versions required by the given composer configs, highest first.
   */
  private static List<String> getPhpVersions(@NotNull List<VirtualFile> composerConfigs) {
    // Files that fail to parse, are not JSON objects, lack an object-valued "require", or lack a
    // "php" key are each dropped by the nonNull steps.
    return StreamEx.of(composerConfigs)
      .map(f -> parseJson(f))
      .nonNull()
      .map(json -> ObjectUtils.tryCast(json, JsonObject.class))
      .nonNull()
      .map(json -> ObjectUtils.tryCast(json.get("require"), JsonObject.class))
      .nonNull()
      .map(require -> require.get("php"))
      .nonNull()
      .flatMap(php -> parseVersions(php).stream())
      .sorted((a, b) -> a.getVersion().equals(b.getVersion()) && a.getConstraint() == b.getConstraint()
                        ? 0
                        : a.isGreaterThan(b) ? -1 : 1)
      .map(ComposerPackageVersion::getVersion)
      .distinct()
      .toList();
  }

  /**
   * Reads every config known to the manager, not just the main one; files that cannot be read or
   * are not JSON objects add nothing.
   */
  public @NotNull Set<MetricEvent> getConfigsMetrics(@NotNull Project project) {
    Set<MetricEvent> result = new HashSet<>();

    for (VirtualFile configFile : ComposerConfigManager.getInstance(project).getAllConfigs()) {
      JsonElement config = parseJson(configFile);
      if (config instanceof JsonObject) {
        JsonObject obj = config.getAsJsonObject();
        addPackages(result, obj.get("require"), false);
        addPackages(result, obj.get("require-dev"), true);

        // Only the array form of "repositories" is counted; any other shape is ignored by
        // addRepositories.
        addRepositories(result, obj.get("repositories"));
      }
    }

    return result;
  }

  private static void addRepositories(@NotNull Set<MetricEvent> result, @Nullable JsonElement repositories) {
    // Entries that are not objects, or that have no "type" key, add no event.
    if (!(repositories instanceof JsonArray)) return;

    for (JsonElement repository : (JsonArray)repositories) {
      if (repository instanceof JsonObject) {
        JsonObject repositoryObject = (JsonObject)repository;
        JsonElement type = repositoryObject.get("type");
        if (type != null) {
          result.add(REPOSITORY.metric(REPOSITORY_TYPE.with(type.getAsString())));
        }
      }
    }
  }

  /**
   * Emits one package event per parsed version of each dependency, so a dependency whose
   * constraint yields two versions produces two events with the same name and dev flag.
   */
  private static void addPackages(@NotNull Set<MetricEvent> result,
                                  @Nullable JsonElement require,
                                  boolean isDev) {
    if (require instanceof JsonObject) {
      Set<Map.Entry<String, JsonElement>> entries = ((JsonObject)require).entrySet();
      for (Map.Entry<String, JsonElement> entry : entries) {
        List<EventPair<?>> data = new ArrayList<>();
        data.add(NAME.with(entry.getKey()));
        data.add(DEV.with(isDev));

        List<ComposerPackageVersion> versions = parseVersions(entry.getValue());
        for (ComposerPackageVersion version : versions) {
          // Each event gets its own copy of the name and dev pairs, so version and constraint
          // pairs from earlier iterations do not accumulate.
          List<EventPair<?>> newData = new ArrayList<>(data);
          newData.add(VERSION.with(version.getVersion()));
          newData.add(CONSTRAINT.with(version.getConstraint().toString()));
          result.add(PACKAGE.metric(newData));
        }
      }
    }
  }

  /**
   * Reports each installed package with its version cut down to major.minor by the string form of
   * trimMinorVersion.
   */
  @VisibleForTesting
  public static Collection<MetricEvent> getInstalledPackagesMetric(Project project) {
    return ComposerInstalledPackagesService.getAllInstalledPackages(project).stream()
      .map(e -> INSTALLED_PACKAGE.metric(e.name(), trimMinorVersion(e.version())))
      .collect(Collectors.toSet());
  }

  /**
   * When nothing parses, a single "undefined" version with the EQUAL constraint is returned, so
   * callers always receive at least one entry.
   */
  private static @NotNull List<ComposerPackageVersion> parseVersions(@NotNull JsonElement value) {
    List<ComposerPackageVersion> versions =
      value instanceof JsonPrimitive ? ComposerPackageVersionParser.parseAllVersions(value.getAsString()) : ContainerUtil.emptyList();
    if (versions.isEmpty()) {
      return new SmartList<>(new ComposerPackageVersion("undefined", ComposerPackageVersion.PackageVersionConstraint.EQUAL));
    }
    else {
      return ContainerUtil.map(versions, ComposerConfigCollector::trimMinorVersion);
    }
  }

  /**
   * Keeps the same instance when trimming leaves the string unchanged; otherwise builds a new
   * version with the original constraint.
   */
  private static ComposerPackageVersion trimMinorVersion(ComposerPackageVersion source) {
    String version = source.getVersion();
    String trimmedVersion = trimMinorVersion(version);
    return trimmedVersion.equals(version) ? source : new ComposerPackageVersion(trimmedVersion, source.getConstraint());
  }

  /**
   * Strips a leading "v" first, so "v2.4.7" becomes "2.4.7" and then "2.4", given its bugfix part
   * of 7. When parsing fails or no bugfix part is reported, the string is returned with only the
   * "v" removed.
   */
  private static @NotNull String trimMinorVersion(@NotNull String version) {
    version = StringUtil.trimStart(version, "v");
    Version parsedVersion = Version.parseVersion(version);
    return parsedVersion != null && parsedVersion.bugfix >= 0 ? parsedVersion.major + "." + parsedVersion.minor : version;
  }

  /**
   * Returns null on an I/O or JSON syntax failure; every caller treats null as "skip this file".
   */
  private static JsonElement parseJson(@NotNull VirtualFile config) {
    try {
      return ComposerConfigUtils.parseJson(config);
    }
    catch (IOException | JsonParseException e) {
      return null;
    }
  }

  private @Nullable String getPathToConfig(@NotNull Project project) {
    return ComposerConfigManager.getInstance(project).getMainConfigPath();
  }

  /**
   * Checks run in order of precedence: configured path, then composer.json in the project
   * directory, then any indexed composer.json. Because the collection passed in still includes
   * vendor files, a project whose only composer.json files are inside vendor reports
   * "foundOutOfBaseDir".
   */
  private @NotNull String getComposerJsonStatus(@NotNull Project project, @NotNull Collection<VirtualFile> composerJsonFiles) {

    String path = getPathToConfig(project);
    if (!StringUtil.isEmptyOrSpaces(path)) {
      return "configured";
    }
    else if (findMainConfig(project) != null) {
      return "foundInBaseDir";
    }
    else if (!composerJsonFiles.isEmpty()) {
      return "foundOutOfBaseDir";
    }

    return "none";
  }

  /**
   * Looks only at the immediate child named composer.json of the guessed project directory, not at
   * subdirectories.
   */
  private static @Nullable VirtualFile findMainConfig(@NotNull Project project) {
    VirtualFile projectDir = ProjectUtil.guessProjectDir(project);
    if (projectDir == null) return null;

    return projectDir.findChild("composer.json");
  }

  /**
   * Records whether library updating is enabled, together with the current settings
   * synchronization state.
   */
  private static @NotNull MetricEvent getSyncMetrics(@NotNull Project project) {
    ComposerDataService dataService = ComposerDataService.getInstance(project);
    return SYNC.metric(dataService.isUpdateLibrary(), dataService.getSynchronizationState());
  }

  /**
   * Builds one executor event from the project's current Composer execution. Details are filled
   * only for executions that implement ComposerExecutorStatProvider and are one of the three known
   * classes; anything else is logged as "unknown".
   */
  private static @NotNull MetricEvent getExecutorMetric(@NotNull Project project) {
    List<EventPair<?>> data = new ArrayList<>();

    ComposerDataService dataService = ComposerDataService.getInstance(project);
    ComposerExecution execution = dataService.getComposerExecution();
    String name = execution.getClass().getName();
    // The exact class-name comparison means subclasses of the known executions also fall into the
    // "unknown" branch.
    if (execution instanceof ComposerExecutorStatProvider &&
        (ExecutableComposerExecution.class.getName().equals(name) ||
         PharComposerExecution.class.getName().equals(name) ||
         "com.jetbrains.php.remote.composer.ComposerRemoteInterpreterExecution".equals(name))
    ) {
      ComposerExecutorStatProvider provider = (ComposerExecutorStatProvider)execution;

      // The simple class name is what the TYPE field's allowed values list, so the full name
      // checked above must stay in step with that list.
      data.add(TYPE.with(provider.getClass().getSimpleName()));
      data.add(CONFIGURED.with(provider.isConfigured()));
      data.add(DEFAULT_FIELD.with(provider.isDefault()));

      String remoteInterpreterType = provider.getRemoteInterpreterType(project);
      // The interpreter type is added only when the provider returns one; otherwise the event has
      // no interpreterType field.
      if (remoteInterpreterType != null) {
        data.add(INTERPRETER_TYPE.with(remoteInterpreterType));
      }
    }
    else {
      data.add(TYPE.with("unknown"));
    }

    return EXECUTOR.metric(data);
  }

  /**
   * Validates package names against the "composer_package" rule, whose allowed values come from
   * composer_packages.txt loaded relative to ComposerConfigCollector.
   */
  public static final class ComposerPackageWhitelistRule extends LocalFileCustomValidationRule {

    private ComposerPackageWhitelistRule() {
      super("composer_package", ComposerConfigCollector.class, "composer_packages.txt");
    }
  }
}
