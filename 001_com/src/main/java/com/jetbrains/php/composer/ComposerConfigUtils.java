package com.jetbrains.php.composer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonProperty;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.lang.inspections.stubs.PhpComposerExtensionStubsInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ComposerConfigUtils {
  private static final Logger LOG = Logger.getInstance(ComposerConfigUtils.class);
  @NonNls private static final String VENDOR_DIR_ELEMENT_NAME = "vendor-dir";
  @NonNls private static final String BIN_DIR_ELEMENT_NAME = "bin-dir";
  @NonNls private static final String DEFAULT_BIN_DIR_NAME = "bin";

  public static final String REQUIRE_PROPERTY_NAME = "require";
  public static final String REQUIRE_DEV_PROPERTY_NAME = "require-dev";
  public static final String[] PHP_PROPERTIES_NAMES = {"php", "PHP"};

  public static final String SCRIPTS_PROPERTY_NAME = "scripts";
  public static final String LICENSE_PROPERTY_NAME = "license";
  public static final String REPO_PROPERTY_NAME = "repositories";

  public static final String EXT_PREFIX = "ext-";
  private static final String VENDOR_BIN = "/vendor/bin/";

  private ComposerConfigUtils() {

  }

  /**
   * @param config Some {@code composer.json} file.
   *
   * @return {@link JsonElement} with parsed file content.
   *
   * @throws IOException        When failed to load composer.json content.
   * @throws JsonParseException When failed to parse composer.json content as JSON.
   */
  public static JsonElement parseJson(@NotNull final VirtualFile config) throws IOException, JsonParseException {
    final String text = VfsUtilCore.loadText(config);
    final JsonParser parser = new JsonParser();

    return parser.parse(text);
  }

  /**
   * @param configFile Path to {@code composer.json} file.
   *
   * @return Path to {@code composer.lock} file if it exists, {@code null} otherwise.
   */
  @Nullable
  public static VirtualFile findLockFile(@Nullable final VirtualFile configFile) {
    if (configFile == null) {
      return null;
    }

    // Assumes the config file has a parent directory; only a null config is guarded.
    return configFile.getParent().findChild("composer.lock");
  }

  /**
   * @param composerJson Path to {@code composer.json} file.
   *
   * @return Packages (name and version) listed in {@code packages} and {@code packages-dev} of the {@code composer.lock} file
   * next to {@code composerJson}; empty if there is no lock file or it can't be parsed.
   */
  @NotNull
  public static List<InstalledPackageData> getInstalledPackagesFromConfig(@NotNull final VirtualFile composerJson) {
    final VirtualFile lock = findLockFile(composerJson);
    try {
      return getInstalledPackagesFromLock(lock);
    }
    catch (JsonParseException e) {
      //failed to read lock
    }
    // Reached only when the lock file exists but is not valid JSON; an I/O error is logged inside
    // and also ends in an empty list.
    return new ArrayList<>();
  }

  @NotNull
  private static List<InstalledPackageData> getInstalledPackagesFromLock(@Nullable final VirtualFile lockFile) throws JsonParseException {
    if (lockFile == null) {
      return new ArrayList<>();
    }

    JsonElement element = null;
    try {
      element = parseJson(lockFile);
    }
    catch (IOException e) {
      LOG.warn(e);
    }

    if (element instanceof JsonObject) {
      final List<InstalledPackageData> result = new ArrayList<>();
      // Runtime and dev packages go into one list, runtime first; either key may be missing.
      final JsonElement[] packagesArray = {((JsonObject)element).get("packages"),
        ((JsonObject)element).get("packages-dev")};

      for (JsonElement packages : packagesArray) {
        if (packages instanceof JsonArray) {
          for (JsonElement next : (JsonArray)packages) {
            if (next instanceof JsonObject) {
              final JsonElement name = ((JsonObject)next).get("name");
              final JsonElement version = ((JsonObject)next).get("version");

              // Entries without a primitive name and version are skipped, not reported.
              if (name instanceof JsonPrimitive && version instanceof JsonPrimitive) {
                result.add(new InstalledPackageData(name.getAsString(), version.getAsString()));
              }
            }
          }
        }
      }

      return result;
    }

    return new ArrayList<>();
  }

  /**
   * @param config Path to {@code composer.json} file.
   *
   * @return Vendor and bin dirs relative paths.
   */
  @Nullable
  public static Pair<String, String> getVendorAndBinDirs(@NotNull final VirtualFile config) {
    JsonElement element = null;
    try {
      element = parseJson(config);
    }
    catch (IOException e) {
      LOG.warn(e);
      // Only a read failure returns null; a parse failure falls through to the defaults below.
      return null;
    }
    catch (JsonParseException e) {
      // ignore
    }
    // A file that parses as something other than a JSON object, or fails to parse, still yields
    // the defaults "vendor" and "vendor/bin".
    String vendorDir = "vendor";
    String binDir = null;
    if (element instanceof JsonObject) {
      try {
        final JsonElement configElement = ((JsonObject)element).get("config");
        if (configElement instanceof JsonObject) {
          JsonElement vendorDirElement = ((JsonObject)configElement).get(VENDOR_DIR_ELEMENT_NAME);
          // Unlike bin-dir, any non-null value is accepted here; getAsString throws on an object
          // or array, and the catch below then keeps the values read so far.
          if (vendorDirElement != null) {
            vendorDir = vendorDirElement.getAsString();
          }

          JsonElement binDirElement = ((JsonObject)configElement).get(BIN_DIR_ELEMENT_NAME);
          if (binDirElement instanceof JsonPrimitive) {
            binDir = binDirElement.getAsString();
          }
        }
      }
      catch (JsonParseException e) {
        // ignore
      }
    }

    // Without an explicit bin-dir, the bin dir follows vendor-dir, e.g. vendor-dir "lib" gives
    // "lib/bin".
    if (binDir == null) {
      binDir = vendorDir + '/' + DEFAULT_BIN_DIR_NAME;
    }

    return Pair.create(vendorDir, binDir);
  }

  /**
   * @param config      Path to {@code composer.json} file.
   * @param sectionName Some section name: {@link #REQUIRE_DEV_PROPERTY_NAME}, {@link #REQUIRE_PROPERTY_NAME}, {@link #SCRIPTS_PROPERTY_NAME}
   *                    etc.
   *
   * @return Whether {@code sectionName} is declared in {@code config}.
   */
  public static boolean containsSection(@NotNull final VirtualFile config, @NotNull String sectionName) {
    JsonElement element = null;
    try {
      element = parseJson(config);
    }
    catch (IOException e) {
      LOG.warn(e);
      return false;
    }
    catch (JsonParseException e) {
      // ignore
    }

    if (element instanceof JsonObject) {
      try {
        final JsonElement configElement = ((JsonObject)element).get(sectionName);

        return configElement != null;
      }
      catch (JsonParseException e) {
        // ignore
      }
    }

    return false;
  }

  /**
   * @param config Path to {@code composer.json} file.
   *
   * @return Lowercased PHP extension names, including the {@link #EXT_PREFIX} prefix, from the section of {@code context}.
   */
  @Nullable
  public static Set<String> getExtensions(@NotNull final VirtualFile config, PhpComposerExtensionStubsInspection.DependencyContext context) {
    final JsonElement element;
    try {
      element = parseJson(config);
    }
    catch (IOException | JsonParseException e) {
      // Null means the file could not be read or parsed, while an empty set means no extensions
      // were found, so callers can tell the two apart.
      return null;
    }

    final HashSet<String> extensions = new HashSet<>();
    if (element instanceof JsonObject) {
      final JsonElement requireElement = ((JsonObject)element).get(context.getSectionName());

      if (requireElement instanceof JsonObject) {
        requireElement.getAsJsonObject().entrySet()
          .stream()
          .map(Map.Entry::getKey)
          .filter(s -> s.startsWith(EXT_PREFIX))
          .map(StringUtil::toLowerCase)
          .forEach(extensions::add);
      }
    }

    return extensions;
  }

  /**
   * @param config composer JSON file
   * @return {@code true} if {@code require.php} directive can be found, {@code false} otherwise
   */
  public static boolean requiresPhp(@Nullable final VirtualFile config) {
    return findRequiresDirectiveValue(config, PHP_PROPERTIES_NAMES) != null;
  }

  /**
   * @param config composer JSON file
   * @return value of {@code require.php} directive, if it exists, {@code null} otherwise
   */
  @Nullable
  public static String findRequiresPhpDirectiveValue(@Nullable final VirtualFile config) {
    return findRequiresDirectiveValue(config, PHP_PROPERTIES_NAMES);
  }

  /**
   * @param config       composer JSON file
   * @param requireNames array of names which can be specified in '{@code require}' directive
   * @return value of found directive of '{@code require}' property, if it exist, {@code null} otherwise
   */
  @Nullable
  public static String findRequiresDirectiveValue(@Nullable final VirtualFile config, final String[] requireNames) {
    return findRequiresDirectiveValue(config, requireNames, false);
  }

  /**
   * @param config       composer JSON file
   * @param requireNames array of names which can be specified in '{@code require}' directive
   * @param requireDev   check directive in '{@code require-dev}' too
   * @return value of found directive of '{@code require}' property, if it exist, {@code null} otherwise
   */
  @Nullable
  public static String findRequiresDirectiveValue(@Nullable final VirtualFile config, final String[] requireNames, boolean requireDev) {
    if (config == null) {
      return null;
    }

    final JsonElement element;
    try {
      element = parseJson(config);
    }
    catch (IOException | JsonParseException e) {
      return null;
    }

    if (element instanceof JsonObject) {
      final String value = getPropertyValue(REQUIRE_PROPERTY_NAME, requireNames, element);
      // require-dev is consulted only when require has no match and requireDev is set; a value in
      // require always wins.
      return value == null && requireDev
             ? getPropertyValue(REQUIRE_DEV_PROPERTY_NAME, requireNames, element)
             : value;
    }

    return null;
  }

  /**
   * The caller must pass a JsonObject root; the cast is unchecked.
   */
  private static String getPropertyValue(String section, String[] propertyNames, JsonElement root) {
    final JsonElement configElement = ((JsonObject)root).get(section);

    if (configElement instanceof JsonObject) {
      // Names are tried in array order, so "php" takes precedence over "PHP"; non-primitive values
      // are skipped.
      return Arrays.stream(propertyNames)
        .map(s -> ((JsonObject)configElement).get(s))
        .filter(Objects::nonNull)
        .filter(JsonElement::isJsonPrimitive)
        .map(JsonElement::getAsString)
        .findFirst()
        .orElse(null);
    }
    return null;
  }

  /**
   * @param config Composer JSON file.
   * @return Names of the scripts declared in the {@code scripts} section. List can be empty. Not {@code null}.
   */
  @NotNull
  public static List<String> getScripts(@NotNull final VirtualFile config) {
    try {
      // Reads the in-editor document, so unsaved edits count, unlike parseJson, which loads the
      // file from disk.
      final Document document = FileDocumentManager.getInstance().getDocument(config);
      if (document == null) {
        return Collections.emptyList();
      }

      final JsonElement element = new JsonParser().parse(document.getText());
      if (!(element instanceof JsonObject)) {
        return Collections.emptyList();
      }

      final JsonElement scriptsElement = ((JsonObject)element).get(SCRIPTS_PROPERTY_NAME);
      if (!(scriptsElement instanceof JsonObject)) {
        return Collections.emptyList();
      }
      // Script entries with an empty name are dropped.
      return ContainerUtil.mapNotNull(scriptsElement.getAsJsonObject().entrySet(),
                                      entry -> StringUtil.isEmpty(entry.getKey()) ? null : entry.getKey());
    }
    catch (JsonParseException ex) {
      return Collections.emptyList();
    }
  }

  /**
   * @param config Composer JSON file.
   * @return {@code true} if config file contains custom repos
   */
  public static boolean customRepos(@Nullable final VirtualFile config) {
    if (config == null) return false;
    try {
      final Document document = FileDocumentManager.getInstance().getDocument(config);
      if (document == null) {
        return false;
      }

      final JsonElement element = new JsonParser().parse(document.getText());
      if (!(element instanceof JsonObject)) {
        return false;
      }

      final JsonElement scriptsElement = ((JsonObject)element).get(REPO_PROPERTY_NAME);
      if (!(scriptsElement instanceof JsonArray)) {
        return false;
      }

      // Only a non-empty array counts; an object-form repositories section returns false.
      return !scriptsElement.getAsJsonArray().isEmpty();
    }
    catch (JsonParseException ex) {
      return false;
    }
  }

  @Contract("null -> null")
  @Nullable
  public static String getScriptName(@Nullable final com.intellij.json.psi.JsonProperty property) {
    if (property != null && isScriptProperty(property)) {
      final String propertyName = property.getName();

      return StringUtil.isEmpty(propertyName) ? null : propertyName;
    }

    return null;
  }

  /**
   * Returns whether the property is defined inside the 'scripts' section in composer.json
   */
  public static boolean isScriptProperty(@NotNull final com.intellij.json.psi.JsonProperty property) {
    final com.intellij.json.psi.JsonProperty scriptsProperty = PhpPsiUtil.getParentOfClass(property, true, com.intellij.json.psi.JsonProperty.class);
    // The nearest enclosing property must be "scripts" and must sit at the file's top level, so a
    // nested "scripts" key does not match.
    return scriptsProperty != null && SCRIPTS_PROPERTY_NAME.equals(scriptsProperty.getName()) && isTopLevelProperty(scriptsProperty);
  }

  public static boolean isTopLevelProperty(@NotNull final com.intellij.json.psi.JsonProperty property) {
    final PsiElement parent = property.getParent();
    // A top-level property's parent is the root object, whose parent is the file.
    return parent != null && (parent.getParent() instanceof JsonFile);
  }

  @Nullable
  public static VirtualFile getContainingComposerJsonFile(@NotNull PsiElement element) {
    final PsiFile file = element.getContainingFile();
    if (file != null && "composer.json".equals(file.getName())) {
      final VirtualFile virtualFile = file.getVirtualFile();
      if (virtualFile == null) return null;
      return virtualFile;
    }

    return null;
  }

  @Contract("_, null -> false")
  public static boolean isPropertyKey(@NotNull PsiElement element, @Nullable com.intellij.json.psi.JsonProperty property) {
    // True when element is the name token of property, not its value.
    return property != null && property.getNameElement() == element.getParent();
  }

  public static boolean isPackageProperty(@NotNull final com.intellij.json.psi.JsonProperty property) {
    final com.intellij.json.psi.JsonProperty sectionProperty = PhpPsiUtil.getParentOfClass(property, true, com.intellij.json.psi.JsonProperty.class);
    if (sectionProperty == null) {
      return false;
    }

    final String sectionPropertyName = sectionProperty.getName();
    // Package entries are recognized only under top-level require or require-dev.
    if (!ComposerConfigUtils.REQUIRE_PROPERTY_NAME.equals(sectionPropertyName) &&
        !ComposerConfigUtils.REQUIRE_DEV_PROPERTY_NAME.equals(sectionPropertyName)) {
      return false;
    }

    return isTopLevelProperty(sectionProperty);
  }

  @Contract("null -> null")
  @Nullable
  public static String getPackageName(@Nullable final com.intellij.json.psi.JsonProperty property) {
    if (property != null && isPackageProperty(property)) {
      final String propertyName = property.getName();

      return StringUtil.isEmpty(propertyName) ? null : propertyName;
    }

    return null;
  }

  /**
   * @param element some {@code PsiElement} for which we want to know whether it belongs to current composer.json
   */
  public static boolean belongsToCurrentComposerJson(@NotNull PsiElement element) {
    final Project project = element.getProject();
    // Both a configured path and a containing composer.json are needed; either missing gives
    // false.
    final String currentConfigPath = ComposerConfigManager.getInstance(project).getConfigPath(element);
    if (currentConfigPath == null) return false;

    final VirtualFile containingConfigFile = getContainingComposerJsonFile(element);
    if (containingConfigFile == null) return false;
    return VfsUtilCore.pathEqualsTo(containingConfigFile, currentConfigPath);
  }

  /**
   * @return config/composer.json bin-dir or '/vendor/bin/'
   */
  @NotNull
  public static String findVendorExecutablePath(Project project, @Nullable String configPath, @NotNull String exeName) {
    if (StringUtil.isNotEmpty(configPath)) {
      VirtualFile composerConfig = findClosestComposerConfigBottomUp(project, configPath);
      if (composerConfig != null) {
        Pair<String, String> vendorToBin = ComposerConfigUtils.getVendorAndBinDirs(composerConfig);
        if (vendorToBin != null) {
          // The bin dir is resolved relative to the directory of the composer.json that was found.
          VirtualFile file = composerConfig.getParent().findFileByRelativePath(vendorToBin.second + "/" + exeName);
          if (file != null) {
            return file.getPath();
          }
        }
      }
    }

    // Fallback path, even when no file exists there: e.g. project dir "/p" and exeName "phpunit"
    // give "/p/vendor/bin/phpunit".
    VirtualFile projectDir = ProjectUtil.guessProjectDir(project);
    String VENDOR_BIN_EXE = VENDOR_BIN + exeName;
    return projectDir != null ? projectDir.getPath() + VENDOR_BIN_EXE : VENDOR_BIN_EXE;
  }

  @Nullable
  private static VirtualFile findClosestComposerConfigBottomUp(@NotNull Project project, @NotNull String currentPath) {
    VirtualFile projectDir = ProjectUtil.guessProjectDir(project);
    if (projectDir == null) {
      return null;
    }

    VirtualFile currentFile = projectDir.getFileSystem().findFileByPath(currentPath);
    if (currentFile == null) {
      return null;
    }

    VirtualFile composerJson = null;
    VirtualFile dir = currentFile.getParent();
    // Walks upward from the directory of currentPath and stops at the first config found, at the
    // project dir, or at the root, so configs above the project are never used.
    while (dir != null && composerJson == null) {
      composerJson = ComposerDetectionManager.findConfig(dir);
      if (dir.equals(projectDir)) {
        break;
      }
      dir = dir.getParent();
    }
    return composerJson;
  }
}
