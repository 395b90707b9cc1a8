/*
 * Obtains Composer package names and package details in one of two ways: by running Composer
 * commands in the directory of a project's config file and parsing their output, or, when there is
 * no project context, from the Packagist package cache or Packagist JSON fetched over HTTP.
 * getPackagesNames and getComposerPackage choose the path. Command output goes to
 * parsePackageNamesFromCommandOutput or parsePackageDescriptionCommandOutput, while HTTP responses
 * go through loadJSON with a converter such as parsePackageNamesFromPackagist or
 * parsePackageDescriptionJSON. Parse problems are raised internally as JsonSyntaxException and
 * reach callers as an IOException or an error ShowPackageNamesResult with a localized message.
 */
package com.jetbrains.php.composer.addDependency;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.intellij.execution.process.CapturingProcessAdapter;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;
import com.intellij.util.ThrowableConvertor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.HttpRequests;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.actions.ComposerCommandRunner;
import com.jetbrains.php.composer.execution.ComposerExecution;
import com.jetbrains.php.composer.json.cache.ComposerPackagesCache;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public final class ComposerPackagesUtil {
  private static final Logger LOG = Logger.getInstance(ComposerPackagesUtil.class);

  /**
   * Base address that loadJSON puts in front of every relative path below.
   */
  @NonNls public static final String PACKAGIST_URL = "https://packagist.org/";
  /**
   * Relative path of the full package-name listing, read by getPackagistPackageNames.
   */
  @NonNls private static final String PATH_OF_PACKAGE_NAMES_LIST = "packages/list.json";

  /**
   * Prefix for per-package JSON; getPackagistPackage appends the lowercased package name and
   * ".json" to it.
   */
  @NonNls public static final String PATH_OF_PACKAGE_DESCRIPTION = "packages/";

  /**
   * Prefix that parseVersions strips from each comma-separated version entry, so " * 1.0" becomes
   * "1.0".
   */
  public static final String CURRENT_VERSION_INDICATOR = " * ";

  private ComposerPackagesUtil() {
  }

  /**
   * Returns the cached Packagist list when the project is missing or disposed or there is no
   * config file; otherwise it runs the show-all-packages Composer command and parses its stdout as
   * JSON. A failed command gives an error result whose output holds the joined command line
   * followed by the diagnostic text.
   */
  public static @NotNull ShowPackageNamesResult getPackagesNames(@Nullable final Project project,
                                                                 @Nullable final VirtualFile configFile,
                                                                 @NotNull ProgressIndicator progressIndicator) {
    if (project == null || configFile == null || project.isDisposed()) {
      // no project context: fall back to the cached Packagist package list
      try {
        return ShowPackageNamesResult.success(ComposerPackagesCache.fetchOrCachePackagistList());
      }
      catch (IOException e) {
        return ShowPackageNamesResult.error(PhpBundle.message("frameworks.composer.could.not.get.packages.info.0", e.getMessage()), null);
      }
    }

    ComposerExecution composerExecution = ComposerDataService.getInstance(project).getComposerExecution();
    // The command runs with the config file's parent directory as its working directory.
    ComposerCommandRunner executor = new ComposerCommandRunner(composerExecution, project, configFile.getParent().getPath(), progressIndicator);
    // The adapter captures stdout for parsing and stderr for error reporting.
    final CapturingProcessAdapter outputCapturingAdapter = new CapturingProcessAdapter();
    final List<String> command = ComposerUtils.getShowAllPackagesCommand();
    final ComposerCommandRunner.ExecutionResult executionResult = executor.runCommand(command, outputCapturingAdapter);
    if (!executionResult.isSuccess()) {

      // An exception from the runner takes precedence over stderr as the diagnostic text.
      String output = executionResult.myException != null ? executionResult.myException.getMessage() : outputCapturingAdapter.getOutput().getStderr();
      return ShowPackageNamesResult.error(PhpBundle.message("framework.composer.failed.to.load.package.names"),
                                          StringUtil.join(command, " ") + "\n" + output);
    }

    return parsePackageNamesFromCommandOutput(outputCapturingAdapter.getOutput().getStdout());
  }

  /**
   * Expects a JSON object whose "available" member is an array of objects, each with a "name"; for
   * example {"available":[{"name":"a/b"}]} yields [a/b]. A missing "available" gives an empty
   * success, while a non-object root, a non-array "available" or a non-object element gives an
   * error result that carries the raw output.
   */
  @Contract("_ -> new")
  public static @NotNull ShowPackageNamesResult parsePackageNamesFromCommandOutput(@NotNull final String output) {
    final JsonParser parser = new JsonParser();
    JsonElement jsonDocument;
    try {
      jsonDocument = parser.parse(output);
      final JsonArray rootObject = getArrayElement(jsonDocument, "available");
      final List<String> result = new ArrayList<>();
      if (rootObject == null) {
        return ShowPackageNamesResult.success(result);
      }

      for (JsonElement item : rootObject) {
        if (!(item instanceof JsonObject)) {
          throw new JsonSyntaxException("Element of `available` is not an object.");
        }
        final JsonElement element = ((JsonObject)item).get("name");
        result.add(element.getAsString());
      }
      return ShowPackageNamesResult.success(result);
    }
    catch (JsonSyntaxException e) {
      LOG.warn("Failed to parse package names.\n", e);
      return ShowPackageNamesResult.error(PhpBundle.message("framework.composer.failed.to.parse.package.names"), output);
    }
  }

  /**
   * Returns the named member of a JSON object as an array, or null when the member is absent.
   * Throws JsonSyntaxException when the document is not an object or the member is not an array,
   * so callers handle both cases in one catch.
   */
  private static @Nullable JsonArray getArrayElement(final @Nullable JsonElement jsonDocument, final @NotNull String propertyName) {
    if (jsonDocument instanceof JsonObject) {
      final JsonElement namesElement = ((JsonObject)jsonDocument).get(propertyName);
      if (namesElement == null) {
        return null;
      }
      if (!(namesElement instanceof JsonArray)) {
        throw new JsonSyntaxException("'" + propertyName + "' is not an array");
      }
      return (JsonArray)namesElement;
    }
    throw new JsonSyntaxException("Parsed element is not an object.");
  }

  /**
   * Fetches the package-name list from Packagist over HTTP; loadJSON asserts that this runs off
   * the dispatch thread.
   */
  public static @NotNull List<String> getPackagistPackageNames() throws IOException {
    return loadJSON(PATH_OF_PACKAGE_NAMES_LIST, reader -> parsePackageNamesFromPackagist(reader));
  }

  /**
   * Reads {"packageNames": [...]} into a list of strings. Unlike the command-output parser, a
   * missing member is an error here. JSON read failures and syntax failures are both logged and
   * rethrown as IOException, each with a different localized message.
   */
  private static @NotNull List<String> parsePackageNamesFromPackagist(final @NotNull Reader reader) throws IOException {
    final JsonParser parser = new JsonParser();
    final JsonArray rootObject;
    List<String> result;
    try {
      rootObject = getArrayElement(parser.parse(reader), "packageNames");
      if (rootObject == null) {
        throw new JsonSyntaxException("No 'packageNames' found");
      }

      result = new ArrayList<>();
      for (JsonElement jsonElement : rootObject) {
        result.add(jsonElement.getAsString());
      }
    }
    catch (JsonIOException e) {
      LOG.warn(e);
      throw new IOException(PhpBundle.message("framework.composer.failed.to.load.package.names"));
    }
    catch (JsonSyntaxException e) {
      LOG.warn("Failed to parse package names.\n", e);
      throw new IOException(PhpBundle.message("framework.composer.failed.to.parse.package.names"));
    }
    return result;
  }

  /**
   * Opens an HTTP request to PACKAGIST_URL plus path, using the product name as the user agent,
   * and returns whatever convertor makes of the response reader.
   */
  private static <T> T loadJSON(final @NonNls String path, final @NotNull ThrowableConvertor<? super Reader, ? extends T, IOException> convertor)
    throws IOException {
    ApplicationManager.getApplication().assertIsNonDispatchThread();
    try {
      return HttpRequests.request(PACKAGIST_URL + path).productNameAsUserAgent().connect(
        new HttpRequests.RequestProcessor<>() {
          @Override
          public T process(@NotNull HttpRequests.Request request) throws IOException {
            return convertor.convert(request.getReader());
          }
        });
    }
    catch (IOException e) {
      // Wraps any IOException, including those thrown by convertor, in a new one that carries only
      // the message and not the original cause.
      throw new IOException(e.getMessage());
    }
  }

  /**
   * The name is lowercased only in the path: "Vendor/Pkg" requests packages/vendor/pkg.json. The
   * original name reaches the parser, which uses it just in log messages.
   */
  public static @NotNull ComposerPackage getPackagistPackage(final String name) throws IOException {
    return loadJSON(PATH_OF_PACKAGE_DESCRIPTION + StringUtil.toLowerCase(name) + ".json", reader -> parsePackageDescriptionJSON(name, reader));
  }

  /**
   * Uses Packagist over HTTP when project or configFile is null; otherwise it runs the
   * package-details Composer command in configFile's parent directory. Returns null only when the
   * progress indicator was cancelled, and throws IOException on any other command failure.
   */
  public static @Nullable ComposerPackage getComposerPackage(final @NotNull String packageName,
                                                             final @Nullable Project project,
                                                             final @Nullable String configFile,
                                                             final @NotNull ProgressIndicator indicator) throws IOException {
    if (project == null || configFile == null) {
      return getPackagistPackage(packageName);
    }
    final ComposerExecution composerExecution = ComposerDataService.getInstance(project).getComposerExecution();
    ComposerCommandRunner executor = new ComposerCommandRunner(composerExecution, project, PathUtil.getParentPath(configFile), indicator);
    final CapturingProcessAdapter outputCapturingAdapter = new CapturingProcessAdapter();
    final ComposerCommandRunner.ExecutionResult executionResult =
      executor.runCommand(ComposerUtils.getShowPackageDetailsCommand(packageName), outputCapturingAdapter);
    // Cancellation is checked before success, so a cancelled run returns null instead of raising
    // an error.
    if (executionResult.myProgressIndicatorCancelled) {
      return null;
    }
    if (!executionResult.isSuccess()) {
      throw new IOException(PhpBundle.message("frameworks.composer.could.not.get.package.info"));
    }

    return parsePackageDescriptionCommandOutput(packageName, outputCapturingAdapter.getOutput().getStdout());
  }

  /**
   * Scans trimmed lines for one starting with "versions" and one starting with "descrip.", and
   * stops as soon as both are found; until then, a later matching line replaces an earlier one.
   * Throws IOException if either line is missing or has no colon. For example, "versions : * 1.0,
   * 2.0" and "descrip. : A lib" give versions [1.0, 2.0] and the description " A lib".
   */
  @Contract("_, _ -> new")
  public static @NotNull ComposerPackage parsePackageDescriptionCommandOutput(final @NotNull String packageName,
                                                                              final @NotNull String output) throws IOException {
    String versionsLine = null;
    String descriptionLine = null;
    for (String line : StringUtil.splitByLines(output)) {
      final String trimmedLine = line.trim();
      if (trimmedLine.startsWith("versions")) {
        versionsLine = trimmedLine;
      }
      else if (trimmedLine.startsWith("descrip.")) {
        descriptionLine = trimmedLine;
      }
      if (descriptionLine != null && versionsLine != null) {
        break;
      }
    }

    final List<String> versions = parseVersions(versionsLine);
    if (versions == null) {
      throw new IOException(PhpBundle.message("framework.composer.failed.to.parse.package.description"));
    }
    final String description = parseDescription(descriptionLine);
    if (description == null) {
      throw new IOException(PhpBundle.message("framework.composer.failed.to.parse.package.description"));
    }

    return new ComposerPackage(packageName, versions, description);
  }

  /**
   * A null value, meaning a missing line or colon, stays null so the caller fails. An empty value
   * after the colon becomes the localized no-description text. Other values are not trimmed.
   */
  private static @Nullable String parseDescription(final @Nullable String descriptionLine) {
    final String description = getPropertyValue(descriptionLine);
    return description == null ? null :
           description.isEmpty() ? PhpBundle.message("framework.composer.no.description.available") : description;
  }

  /**
   * Splits the part after the colon on commas, then strips the current-version prefix and trims
   * each piece. For " * 1.0, 2.0" the pieces " * 1.0" and " 2.0" become "1.0" and "2.0". A null
   * line or a line without a colon gives null.
   */
  @Contract("null -> null")
  private static @Nullable List<String> parseVersions(final @Nullable String versionsLine) {
    final String substring = getPropertyValue(versionsLine);
    if (substring == null) {
      return null;
    }

    final String[] split = substring.split(",");

    return ContainerUtil.map(split, s -> StringUtil.trimStart(s, CURRENT_VERSION_INDICATOR).trim());
  }

  /**
   * Returns everything after the first colon, untrimmed, or null when the line is null or has no
   * colon; "versions : 1.0" gives " 1.0".
   */
  @Contract("null -> null")
  private static @Nullable String getPropertyValue(final @Nullable String line) {
    if (line == null) {
      return null;
    }
    final int semicolonIndex = line.indexOf(":");
    if (semicolonIndex == -1) {
      return null;
    }
    return line.substring(semicolonIndex + 1);
  }

  /**
   * Reads a Packagist package document of the form {"package": {...}}. The name and description
   * fields are required, and a JSON null description becomes the localized placeholder. The
   * downloads total, the star count, the repository and the homepage are optional and default to 0
   * or null. Versions come from either an array of strings or an object whose keys are version
   * names, plus any branch aliases. They are collected in a set, so duplicates collapse and the
   * order of the result list is not the input order.
   */
  public static @NotNull ComposerPackage parsePackageDescriptionJSON(final String name, final @NotNull Reader json) throws IOException {
    final JsonParser parser = new JsonParser();
    try {
      final JsonElement rootObject = parser.parse(json);
      if (rootObject instanceof JsonObject) {
        final JsonElement packageElement = ((JsonObject)rootObject).get("package");
        if (packageElement == null) {
          throw new JsonSyntaxException("No package found");
        }
        if (!(packageElement instanceof JsonObject)) {
          throw new JsonSyntaxException("package is not an object");
        }

        final JsonObject packageObject = (JsonObject)packageElement;
        final JsonElement nameElement = packageObject.get("name");
        if (nameElement == null) {
          throw new JsonSyntaxException("No name found");
        }
        // The returned package uses the name given in the document, not the name argument.
        final String name1 = nameElement.getAsString();
        final JsonElement descriptionElement = packageObject.get("description");
        if (descriptionElement == null) {
          throw new JsonSyntaxException("No description found");
        }
        final String description = descriptionElement instanceof JsonNull ?
                                   PhpBundle.message("framework.composer.no.description.available") : descriptionElement.getAsString();

        long downloads = 0;
        final JsonObject downloadsObject = (JsonObject)packageObject.get("downloads");
        if (downloadsObject != null) {
          downloads = downloadsObject.get("total").getAsLong();
        }

        long stars = 0;
        final JsonElement starsElement = packageObject.get("github_stars");
        // Star values that are not primitive, such as null or an object, leave the count at 0.
        if (starsElement != null && starsElement.isJsonPrimitive()) {
          stars = starsElement.getAsLong();
        }

        String sources = null;
        final JsonElement repoElement = packageObject.get("repository");
        if (repoElement != null && !repoElement.isJsonNull() && repoElement.isJsonPrimitive()) {
          sources = repoElement.getAsString();
        }

        String homePage = null;

        final Set<String> versions;
        final JsonElement versionsElement = packageObject.get("versions");
        if (versionsElement == null) {
          // A missing versions member yields an empty version list rather than an error.
          versions = Collections.emptySet();
        }
        else if (versionsElement instanceof JsonArray) {
          versions = new HashSet<>();
          for (JsonElement version : (JsonArray)versionsElement) {
            versions.add(version.getAsString());
          }
        }
        else if (versionsElement instanceof JsonObject) {
          versions = new HashSet<>();
          for (Map.Entry<String, JsonElement> entry : ((JsonObject)versionsElement).entrySet()) {
            versions.add(entry.getKey());

            // Only the first version object, in the JSON object's iteration order, that has a
            // primitive homepage supplies homePage.
            if (homePage == null) {
              final JsonElement versionObject = entry.getValue();
              if (versionObject instanceof JsonObject) {
                final JsonElement homepageElement = ((JsonObject)versionObject).get("homepage");
                if (homepageElement != null && !homepageElement.isJsonNull() && homepageElement.isJsonPrimitive()) {
                  homePage = homepageElement.getAsString();
                }
              }
            }

            // Branch aliases are collected from every version entry, not only from the one that
            // supplied the homepage.
            addAliasesToVersions(entry.getValue(), versions);
          }
        }
        else {
          throw new JsonSyntaxException("versions is not an object nor array");
        }

        return new ComposerPackage(name1, new ArrayList<>(versions), description, downloads, stars, homePage, sources);
      }
      else {
        throw new JsonSyntaxException("Parsed element is not an object.");
      }
    }
    catch (JsonIOException e) {
      LOG.warn(e);
      throw new IOException(PhpBundle.message("framework.composer.failed.to.load.package.names"));
    }
    catch (JsonSyntaxException e) {
      LOG.warn("Failed to parse package description for " + name + ". Text:\n" + json);
      LOG.warn(e);
      throw new IOException(PhpBundle.message("framework.composer.failed.to.parse.package.description"));
    }
  }

  /**
   * Adds each primitive value under "extra" then "branch-alias" in a version object to versions;
   * {"extra":{"branch-alias":{"dev-master":"2.x-dev"}}} adds "2.x-dev". If any level is missing or
   * is not an object, nothing is added.
   */
  private static void addAliasesToVersions(final JsonElement versionObject, final Set<? super String> versions) {
    if (!(versionObject instanceof JsonObject)) {
      return;
    }

    JsonElement extra = ((JsonObject)versionObject).get("extra");
    if (!(extra instanceof JsonObject)) {
      return;
    }

    final JsonElement branchAlias = ((JsonObject)extra).get("branch-alias");
    if (!(branchAlias instanceof JsonObject)) {
      return;
    }

    for (Map.Entry<String, JsonElement> entry : ((JsonObject)branchAlias).entrySet()) {
      final JsonElement alias = entry.getValue();
      if (!(alias instanceof JsonPrimitive)) {
        continue;
      }

      versions.add(alias.getAsString());
    }
  }
}
