/*
 * Reads PSR-4 and PSR-0 autoload mappings from a composer.json, caches one PhpPsrStructure per
 * config file, and later turns the cached structures into source roots of the module that contains
 * the config. parse receives the JSON elements keyed by section name; PSR-4 entries keep their
 * namespace prefix, PSR-0 entries get an empty prefix, and sections whose key ends in "-dev"
 * produce test roots. updateSetting merges the roots of the given config with those of every other
 * cached config, compares them with the module's current source folders in a background read
 * action, and only on a difference adds them on the UI thread and runs the callback.
 */
package com.jetbrains.php.roots;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;
import com.intellij.util.PlatformUtils;
import com.intellij.util.SmartList;
import com.intellij.util.concurrency.NonUrgentExecutor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerSettingSyncConfigClient;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.lang.PhpLangUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpPsrComposerConfig implements ComposerSettingSyncConfigClient<PhpPsrComposerConfig.PhpPsrStructure> {
  /**
   * Section names returned by getPath; the "-dev" suffix of the second is what parse uses to mark
   * roots as test roots.
   */
  private static final List<String> TAGS = List.of("autoload", "autoload-dev");
  private static final String PSR0 = "psr-0";
  private static final String PSR4 = "psr-4";

  /**
   * One structure per config file, replaced on each successful parse; concurrent because
   * updateSetting iterates it inside a non-blocking read action rather than on the calling thread.
   */
  private final Map<@NotNull VirtualFile, @NotNull PhpPsrStructure> myPsrStructures = new ConcurrentHashMap<>();

  @Override
  public boolean isAccept(@NotNull final Project project, @NotNull VirtualFile virtualFile) {
    return true;
  }

  @Override
  public PhpPsrStructure parse(@NotNull final Project project, @NotNull final Map<String, JsonElement> elements, @NotNull final VirtualFile config) {
    // An empty map yields null, which updateSetting ignores; the cache then keeps whatever
    // structure was stored earlier for this file.
    if (elements.isEmpty()) return null;

    final PhpPsrStructure structure = new PhpPsrStructure(config);

    for (Map.Entry<String, JsonElement> elementPart : elements.entrySet()) {
      final JsonElement element = elementPart.getValue();
      if (element != null && element.isJsonObject()) {
        final JsonObject object = element.getAsJsonObject();
        String autoload = elementPart.getKey();
        // For example "autoload-dev" gives test roots and "autoload" gives production roots.
        boolean isTest = StringUtil.isNotEmpty(autoload) && StringUtil.endsWith(autoload, "-dev");
        // PSR-4 passes true so the JSON key becomes the namespace prefix; PSR-0 keys are dropped
        // and stored as an empty prefix.
        parsePsrRoot(structure, isTest, object.get(PSR4), true);
        parsePsrRoot(structure, isTest, object.get(PSR0), false);
      }
    }
    myPsrStructures.put(config, structure);
    return structure;
  }

  private static void parsePsrRoot(@NotNull PhpPsrStructure structure, boolean isTest, JsonElement psr, boolean withPrefix) {
    if (psr == null || !psr.isJsonObject()) return;
    final JsonObject psrObject = psr.getAsJsonObject();
    for (Map.Entry<String, JsonElement> psrPart : psrObject.entrySet()) {
      final JsonElement entry = psrPart.getValue();
      if (entry == null) continue;
      // Example: {"App\\": "src/"} under psr-4 becomes root "src" with prefix "App\" after
      // addPsrRoot trims the slash; under psr-0 the prefix would be "".
      String prefix = withPrefix ? psrPart.getKey() : "";
      if (entry.isJsonPrimitive()) {
        structure.addPsrRoot(entry.getAsJsonPrimitive().getAsString(), prefix, isTest);
      }
      else if (entry.isJsonArray()) {
        for (JsonElement path : entry.getAsJsonArray()) {
          // Array members that are not primitives (objects, nested arrays, JSON null) are skipped.
          if (path.isJsonPrimitive()) {
            structure.addPsrRoot(path.getAsJsonPrimitive().getAsString(), prefix, isTest);
          }
        }
      }
    }
  }

  @Override
  public void updateSetting(@NotNull final Project project, @Nullable PhpPsrStructure config, @NotNull Runnable onSuccess) {
    if (config == null) {
      return;
    }
    ReadAction.nonBlocking(() -> {
      final String configPath = config.getConfig().getPath();
      final Module module = getModule(project, config.getConfig().getPath());
      if (module == null) return null;
      // Copied into a new HashMap because getPsrRoots may return the immutable empty map, on which
      // putAll would throw.
      Map<String, PhpSourceRootTemplate> detectedRoots = new HashMap<>(config.getPsrRoots(configPath));
      for (Map.Entry<@NotNull VirtualFile, @NotNull PhpPsrStructure> otherStructure : myPsrStructures.entrySet()) {
        // The config's own roots go in first, so on a shared URL the roots of other cached configs
        // overwrite them.
        if (config.getConfig().equals(otherStructure.getKey())) continue;
        detectedRoots.putAll(otherStructure.getValue().getPsrRoots(otherStructure.getValue().getConfig().getPath()));
      }
      // Nothing is returned, and so nothing applied, when no roots were found or the module's
      // source folders already match the merged set.
      if (!detectedRoots.isEmpty() && !equals(module, detectedRoots)) {
        return Pair.create(module, detectedRoots);
      }
      return null;
    }).inSmartMode(project).finishOnUiThread(ModalityState.nonModal(), moduleRoots -> {
      if (moduleRoots != null) {
        // Runs only when the background step reported a difference, so onSuccess is skipped when
        // nothing changed.
        PhpPsrNamespaceRootDetector.addSourceRoots(moduleRoots.first, moduleRoots.second.values());
        onSuccess.run();
      }
    }).submit(NonUrgentExecutor.getInstance());
  }

  @Override
  public @NotNull String getSettingTitle() {
    return PhpBundle.message(PlatformUtils.isPhpStorm()
                             ? "actions.detect.namespace.roots.from.composer.title"
                             : "actions.detect.namespace.roots.from.composer.idea.title");
  }

  @Override
  public @NotNull ComposerLogMessageBuilder.Settings showSettings() {
    return ComposerLogMessageBuilder.Settings.DIRECTORIES;
  }

  @Override
  public boolean isDefaultSettings(@NotNull Project project, @Nullable String composerJsonPath) {
    // With a module for the path, default means that module has no source roots, test roots
    // included; without one, it means no module in the project has any.
    Module module = getModule(project, composerJsonPath);
    if (module != null) {
      return ModuleRootManager.getInstance(module).getSourceRoots(true).length == 0;
    }
    else {
      for (Module m : ModuleManager.getInstance(project).getModules()) {
        if (ModuleRootManager.getInstance(m).getSourceRoots(true).length != 0) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * Holds the roots of one config file with paths as written in JSON, relative ones unresolved
   * until getPsrRoots is given the config path.
   */
  public static class PhpPsrStructure {
    private final List<PhpSourceRootTemplate> myPsrRoots = new SmartList<>();
    private final VirtualFile myConfig;

    public PhpPsrStructure(@NotNull VirtualFile config) {
      myConfig = config;
    }

    /**
     * Returns templates keyed by VFS URL. On a duplicate URL a production root replaces an earlier
     * test root; otherwise the first one wins, e.g. "src" as test then "src" as production keeps
     * the production one.
     */
    public @NotNull Map<String, PhpSourceRootTemplate> getPsrRoots(@NotNull String configPath) {
      if (myPsrRoots.isEmpty()) return Collections.emptyMap();
      Map<String, PhpSourceRootTemplate> assemblage = new HashMap<>();
      final String parentPath =
        PathUtil.toSystemIndependentName(PathUtil.getParentPath(configPath));
      for (PhpSourceRootTemplate psrRoot : myPsrRoots) {
        String sourcePath = psrRoot.getSourcePath();
        // Example: config "/p/composer.json" and root "src" give "/p/src", keyed as the file URL
        // of that path.
        if (!FileUtil.isAbsolutePlatformIndependent(sourcePath)) {
          sourcePath = parentPath + "/" + sourcePath;
        }
        String url = VfsUtilCore.pathToUrl(sourcePath);
        if (assemblage.containsKey(url) && (psrRoot.isTest() || !assemblage.get(url).isTest())) {
          continue;
        }
        assemblage.put(url,
                       PhpSourceRootTemplate.psr4(sourcePath, psrRoot.getPrefix(), psrRoot.isTest()));
      }
      return assemblage;
    }

    public void addPsrRoot(@NotNull final String root, @NotNull final String prefix, boolean isTest) {
      // Backslashes become slashes and one trailing slash is removed, so "src\Foo\" and "src/Foo"
      // give the same path and URL.
      String path = FileUtil.toSystemIndependentName(root);
      path = StringUtil.trimEnd(path, "/");
      myPsrRoots.add(PhpSourceRootTemplate.psr4(path, prefix, isTest));
    }

    public @NotNull VirtualFile getConfig() {
      return myConfig;
    }

    @Override
    public String toString() {
      return "PhpPsrStructure{" +
             "myPsrRoots=" + StringUtil.join(myPsrRoots,
                                             root -> root.getSourcePath() + " " + (root.isTest() ? "(test)" : "(not test)"), ", ") +
             '}';
    }
  }

  /**
   * Returns null for a null or empty path, a path not found in the local file system, or a file
   * outside every module.
   */
  public static @Nullable Module getModule(@NotNull Project project, @Nullable String composerJsonPath) {
    if(StringUtil.isNotEmpty(composerJsonPath)) {
      final VirtualFile configFile = LocalFileSystem.getInstance().findFileByPath(composerJsonPath);
      if(configFile != null) {
        return ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(configFile);
      }
    }
    return null;
  }

  /**
   * True only when every source folder of the module is among the detected URLs with an equal
   * namespace prefix, and the folders number at least as many as the detected roots; one matching
   * folder against three detected roots gives false, which triggers an update.
   */
  public boolean equals(@NotNull Module module, @NotNull Map<String, PhpSourceRootTemplate> detectedRoots) {
      int detectedRootsCount = 0;
      final ContentEntry[] contentEntries = ModuleRootManager.getInstance(module).getContentEntries();
      for (ContentEntry contentEntry : contentEntries) {
        SourceFolder[] sourceFolders = contentEntry.getSourceFolders();
        for (SourceFolder sourceFolder : sourceFolders) {
          if (!detectedRoots.containsKey(sourceFolder.getUrl())) {
            return false;
          }
          detectedRootsCount++;
          PhpSourceRootTemplate root = detectedRoots.get(sourceFolder.getUrl());
          if (!PhpLangUtil.equalsNamespaceNames(sourceFolder.getPackagePrefix(), root.getPrefix())) {
            return false;
          }
        }
      }
      return detectedRootsCount >= detectedRoots.size();
  }

  @Override
  public @NotNull List<String> getPath() {
    return TAGS;
  }
}
