/*
 * Finds the version constraint of one framework package in a composer.json file's dependency
 * sections and applies package-specific settings when that package is present. Subclasses fix the
 * package name and a path relative to the vendor directory, and they override updateSettings to do
 * the real work. parse scans the dependency objects, hasPackage feeds it the "require" and
 * "require-dev" sections one at a time, and consume calls updateSettings with the interpreter of
 * the project's Composer execution. updatePackagesSettings runs the same update across every
 * registered client of this kind.
 */
package com.jetbrains.php.composer.configData;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.actions.log.ComposerLogService;
import com.jetbrains.php.composer.lib.ComposerLibraryServiceFactory;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PackageComposerConfigClient implements ComposerConfigClient<String> {

  /**
   * Key looked up inside each dependency object; its value is returned as the version constraint.
   */
  private final String myFrameworkPackage;
  /**
   * Path under the vendor directory; it may use either slash style and a leading slash, both of
   * which are normalized before use.
   */
  private final String myRelativePath;

  protected PackageComposerConfigClient(@NotNull String frameworkPackage,
                                        @NotNull String relativePath) {
    myFrameworkPackage = frameworkPackage;
    myRelativePath = relativePath;
  }

  @Override
  public String parse(@NotNull Project project,
                      @NotNull Map<String, JsonElement> elements,
                      @NotNull VirtualFile config) {
    // Each value is one dependency section such as the "require" object, and the first section
    // that names the package wins. Values that are null or not JSON objects are skipped, and null
    // is returned when no section has a primitive entry for the package.
    for (JsonElement element : elements.values()) {
      if (element == null || !element.isJsonObject()) continue;
      JsonObject object = element.getAsJsonObject();
      JsonElement require = object.get(myFrameworkPackage);
      if (require != null && require.isJsonPrimitive()) {
        return require.getAsString();
      }
    }
    return null;
  }

  public boolean hasPackage(@NotNull Project project,
                            @NotNull JsonElement composerRoot,
                            @NotNull VirtualFile config) {
    // A root that is not a JSON object, such as an array, has no sections, so the answer is false.
    JsonObject rootObject = composerRoot.isJsonObject() ? composerRoot.getAsJsonObject() : null;
    if (rootObject == null) return false;
    for (String path : getPath()) {
      JsonElement pathElement = rootObject.get(path);
      if (pathElement == null) continue;
      // Each section is wrapped in a one-entry map so that parse sees exactly one section.
      // Sections are tried in getPath order, so "require" is checked before "require-dev".
      if (parse(project, Map.of(path, pathElement), config) != null) return true;
    }
    return false;
  }

  @Override
  public void consume(String version, @NotNull Project project) {
    // A null or empty version means the package was not found, so no settings change is made.
    if (StringUtil.isEmpty(version)) return;
    String interpreterId = ComposerDataService.getInstance(project).getComposerExecution().getInterpreterId();
    PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);
    // No composer.json file is passed here, unlike updatePackagesSettings, which forwards the
    // config it was given.
    updateSettings(project, interpreter, null);
  }

  public @NotNull String getExecutablePath(@NotNull String vendorPath) {
    // Converts backslashes to slashes and drops one leading slash before joining. For example,
    // vendor path "/p/vendor" with relative path "\bin\tool" gives "/p/vendor/bin/tool".
    return vendorPath + "/" + StringUtil.trimStart(PathUtil.toSystemIndependentName(myRelativePath), "/");
  }

  protected @Nullable String findFromComposerVendor(@NotNull Project project,
                                                    @Nullable VirtualFile composerConfig) {
    return findFromComposerVendor(project, myRelativePath, composerConfig);
  }

  protected @Nullable String findFromComposerVendor(@NotNull Project project,
                                                    @NotNull String relativePath,
                                                    @Nullable VirtualFile composerConfig) {
    relativePath = StringUtil.trimStart(PathUtil.toSystemIndependentName(relativePath), "/");
    // Null is returned when no vendor directory is found; otherwise the normalized relative path
    // is appended to the directory's path with a slash.
    VirtualFile vendor = ComposerLibraryServiceFactory.getInstance(project, composerConfig).refreshVendorDir(true, null);
    return vendor != null ? vendor.getPath() + "/" + relativePath : null;
  }

  protected void notify(@NotNull Project project,
                        @NotNull String displayName,
                        @Nullable ComposerLogMessageBuilder.Settings settings) {
    String title = PhpBundle.message("framework.composer.packages.were.changed.0.test.config.title");
    String message = PhpBundle.message("framework.composer.packages.were.changed.0.test.config.popup", displayName);
    // The title and the message are joined with ". " into one log entry, and the optional settings
    // are passed along with it.
    ComposerLogService.getInstance(project).report(title + ". " + message, settings, true, null, false);
  }

  @Override
  public @NotNull List<String> getPath() {
    return List.of("require", "require-dev");
  }

  /**
   * Does nothing by default; subclasses override it to apply their settings. The interpreter and
   * the config file may each be null.
   */
  public void updateSettings(@NotNull Project project,
                             @Nullable PhpInterpreter interpreter,
                             @Nullable VirtualFile config) {
  }

  public static void updatePackagesSettings(@NotNull Project project,
                                            @Nullable VirtualFile composerConfig) {
    // Returns early for a disposed project, before any of its services are looked up.
    if (project.isDisposed()) return;
    String interpreterId = ComposerDataService.getInstance(project).getComposerExecution().getInterpreterId();
    PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);
    // Only extensions that extend this class are updated, and all of them receive the same
    // interpreter and config file.
    for (ComposerConfigClient client : EP_NAME.getExtensions()) {
      if (client instanceof PackageComposerConfigClient packageClient) {
        packageClient.updateSettings(project, interpreter, composerConfig);
      }
    }
  }

  public @Nullable ComposerLogMessageBuilder.Settings getSettings() {
    return null;
  }

  public String getFrameworkPackage() {
    return myFrameworkPackage;
  }
}
