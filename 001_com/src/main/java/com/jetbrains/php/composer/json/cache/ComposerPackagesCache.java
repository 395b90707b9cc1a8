/*
 * Keeps a JSON list of Composer package names in a file under the IDE system directory, filled
 * either from the public Packagist list or from the repositories declared in a project's
 * composer.json. reload is the entry point. Without a project config it loads or downloads the
 * Packagist list on a pooled thread. With one it writes a scratch composer.json that carries only
 * the user's repositories, validates it with Composer, then asks Composer for package names and
 * stores them. Outcomes are reported through ComposerPackagesCacheStatusProvider, and
 * getPackageNames reads whatever list was last stored.
 */
package com.jetbrains.php.composer.json.cache;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.intellij.execution.process.CapturingProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.json.JsonUtil;
import com.intellij.json.psi.JsonElementGenerator;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonPsiUtil;
import com.intellij.lang.Language;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.actions.ComposerCommandRunner;
import com.jetbrains.php.composer.addDependency.ComposerPackagesUtil;
import com.jetbrains.php.composer.addDependency.ShowPackageNamesResult;
import com.jetbrains.php.composer.execution.ComposerExecution;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ComposerPackagesCache {

  private static final Logger LOG = Logger.getInstance(ComposerPackagesCache.class);

  /**
   * Name of the JSON array file that store writes and load reads; it sits inside
   * PACKAGES_CACHE_DIR under the IDE system path.
   */
  @NonNls
  private static final String CACHE_FILE_NAME = "composer-cache.json";

  /**
   * Folder under the IDE system path that holds both the cache file and the scratch composer.json
   * copy built by updateComposerCache.
   */
  @NonNls
  public static final String PACKAGES_CACHE_DIR = "composer_packages";

  private ComposerPackagesCache() {
  }

  /**
   * @return the cached packagist list, fetching and storing it when there is no usable cache or a fetch is forced
   */
  @NotNull
  private static List<String> fetchOrCachePackagistList(boolean forceLoad) throws IOException {
    Path cachePath = getDefaultCachePath();
    // A missing file or a forced reload goes straight to the network; the fetched list is written
    // before it is returned, so the next unforced call reads it from disk.
    if (!Files.exists(cachePath) || forceLoad) {
      List<String> list = ComposerPackagesUtil.getPackagistPackageNames();
      store(list);
      return list;
    }
    List<String> list = load(cachePath);
    // load returns an empty list for a missing, unreadable or malformed file, so emptiness counts
    // as damage; the forced call cannot recurse again because the forced branch never reads the
    // file.
    if (list.isEmpty()) {
      // cache is corrupted, attempt to recover.
      list = fetchOrCachePackagistList(true);
    }
    return list;
  }

  @NotNull
  public static List<String> fetchOrCachePackagistList() throws IOException {
    // Public form that reuses an existing, non-empty cache file and downloads only when it has to.
    return fetchOrCachePackagistList(false);
  }


  /**
   * Synchronized on the class, which covers only the setup done here; the work handed to pooled
   * threads or to invokeLater runs after this method returns.
   */
  public static synchronized void reload(@Nullable Project project) {
    // Tests and headless runs never touch the network or the file system here, and the status is
    // left as it was.
    if (ApplicationManager.getApplication().isUnitTestMode() ||
        ApplicationManager.getApplication().isHeadlessEnvironment()) {
      return;
    }
    // A null project and a project with no configured composer.json both lead to the plain
    // Packagist branch below.
    VirtualFile composerJson = project == null ? null : ComposerDataService.getInstance(project).getConfigFile();
    PsiFile psiFile = ReadAction.compute(() -> project == null || composerJson == null ? null : PsiManager.getInstance(project).findFile(composerJson));
    // REFRESHING is published before any work starts; later steps replace it with the outcome of
    // the fetch or validation.
    ComposerPackagesCacheStatusProvider.getInstance().setStatus(ComposerPackagesCacheStatusProvider.Status.REFRESHING, project, psiFile);
    try {
      // With no project config, the Packagist list is loaded or downloaded off the calling thread.
      // Its status is REUSED whether the list came from disk or from the network.
      if (composerJson == null) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
          try {
            fetchOrCachePackagistList();
            ComposerPackagesCacheStatusProvider.getInstance().setStatus(ComposerPackagesCacheStatusProvider.Status.REUSED, project, psiFile);
          }
          catch (IOException e) {
            LOG.warn("Composer cache could not be downloaded");
            ComposerPackagesCacheStatusProvider.getInstance().setStatus(ComposerPackagesCacheStatusProvider.Status.NOT_DEFINED, project, psiFile);
          }
        });
      }
      else {
        // A parse failure surfaces as JsonSyntaxException and becomes INVALID_JSON below. The
        // cache directory is created here on the calling thread, so its IOException is also caught
        // below.
        if (ComposerConfigUtils.parseJson(composerJson) != null) {
          VirtualFile cacheDir = getOrCreateCacheDir();
          // updateComposerCache performs a write action, so it is deferred to the event dispatch
          // thread with invokeLater.
          ApplicationManager.getApplication().invokeLater(() -> {
            updateComposerCache(project, cacheDir, composerJson, psiFile);
          });
        }
      }
    }
    catch (IOException ignore) {
      ComposerPackagesCacheStatusProvider.getInstance().setStatus(ComposerPackagesCacheStatusProvider.Status.NOT_DEFINED, project, psiFile);
      LOG.warn("Composer cache could not be downloaded");
    }
    catch (JsonSyntaxException ignore) {
      ComposerPackagesCacheStatusProvider.getInstance().setStatus(ComposerPackagesCacheStatusProvider.Status.INVALID_JSON, project, psiFile);
    }
  }

  /**
   * Builds the scratch composer.json, then runs composer validate in that copy's folder on a
   * pooled thread. Only on exit code 0 does it fetch package names on another pooled thread and
   * store them. A failed validation leaves the previous cache file untouched and sets NOT_DEFINED.
   */
  private static void updateComposerCache(@NotNull Project project, @NotNull VirtualFile cacheDir, final VirtualFile composerJson, PsiFile psiFile) {
    // create folder composerDir and copy inside a simplified version of composer.json, that uses the user one
    final VirtualFile composerCopy = WriteAction.compute(() -> createSimplifiedComposer(cacheDir, project, composerJson));
    if (composerCopy == null) {
      ComposerPackagesCacheStatusProvider.getInstance().setStatus(ComposerPackagesCacheStatusProvider.Status.NOT_DEFINED, project, psiFile);
      LOG.warn("No composer.json copy was created");
      return;
    }

    final ComposerExecution execution = ComposerDataService.getInstance(project).getComposerExecution();
    // The command runs in the copy's folder, not the project, so Composer sees only the simplified
    // file. It uses the current progress indicator if there is one, otherwise an empty one.
    final ComposerCommandRunner executor = new ComposerCommandRunner(execution, project, composerCopy.getParent().getPath(),
                                                                     EmptyProgressIndicator.notNullize(ProgressManager.getInstance().getProgressIndicator()));
    ApplicationManager.getApplication().executeOnPooledThread(() -> executor.runCommand(ComposerUtils.getValidateCommand(), new CapturingProcessAdapter() {
      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        if (event.getExitCode() == 0) {
          ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
              // Network work is moved off the process listener. A Composer error falls back to the
              // Packagist list, as getCustomPackagesNames describes.
              Pair<List<String>, ComposerPackagesCacheStatusProvider.Status> result = getCustomPackagesNames(project, composerCopy);
              store(result.first);
              ComposerPackagesCacheStatusProvider.getInstance().setStatus(result.second, project, psiFile);
            }
            catch (IOException e) {
              ComposerPackagesCacheStatusProvider.getInstance().setStatus(ComposerPackagesCacheStatusProvider.Status.NOT_DEFINED, project, psiFile);
              LOG.warn("Composer cache could not be downloaded");
            }
          });
        }
        else {
          ComposerPackagesCacheStatusProvider.getInstance().setStatus(ComposerPackagesCacheStatusProvider.Status.NOT_DEFINED, project, psiFile);
          LOG.warn("composer.json is not valid, packages cache has not been updated");
        }
      }
    }));
  }

  /**
   * Returns the folder that holds the cache file, creating it and any missing parents through the
   * VFS when no directory is found there.
   */
  public static VirtualFile getOrCreateCacheDir() throws IOException {
    VirtualFile vDir = LocalFileSystem.getInstance().findFileByNioFile(getDefaultCachePath().getParent());
    if (vDir != null && vDir.isDirectory()) {
      return vDir;
    }
    else {
      return VfsUtil.createDirectories(getDefaultCachePath().getParent().toString());
    }
  }

  /**
   * Called inside a write action by updateComposerCache. Returns null when the project is
   * disposed, the cache folder has no PSI directory, or no copy could be found or made; otherwise
   * returns the saved copy, whose repositories follow the user's file.
   */
  @Nullable
  private static VirtualFile createSimplifiedComposer(@NotNull VirtualFile dir, @NotNull Project project, @NotNull VirtualFile userComposer) {
    if (project.isDisposed()) return null;
    PsiDirectory psiDirectory = PsiManager.getInstance(project).findDirectory(dir);
    if (psiDirectory == null) return null;
    PsiFile psiFile = getOrCreateComposerJsonCopy(project, psiDirectory);
    if (psiFile == null) return null;

    JsonProperty newProperty = getNewRepoProperty(project, userComposer);
    // The property replaces any repositories left in the copy by an earlier run. When the user's
    // file declares none, an empty object is written, which clears them.
    replaceWithUserRepos(newProperty, (JsonFile)psiFile);

    // The copy is saved to disk because Composer reads the file itself, not the editor document.
    FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
    Document document = fileDocumentManager.getDocument(psiFile.getVirtualFile());
    if (document != null) {
      fileDocumentManager.saveDocument(document);
    }
    return psiFile.getVirtualFile();
  }

  @Nullable
  private static PsiFile getOrCreateComposerJsonCopy(@NotNull Project project, PsiDirectory psiDirectory) {
    // A copy left by an earlier run is reused; only its repositories property is rewritten
    // afterwards.
    PsiFile psiFile = psiDirectory.findFile("composer.json");
    if (psiFile == null) {
      @NonNls
      FileTemplate fileTemplate = FileTemplateManager.getInstance(project).getInternalTemplate("composer.json");
      // Template variables get fixed values, so the copy holds concrete fields, including a
      // dummy/dummy package name, instead of placeholders.
      final String contents = fileTemplate.getText()
        .replace("#[[$email$]]#", "user@example.com")
        .replace("#[[$stability$]]#", "stable")
        .replace("#[[$END$]]#", "")
        .replace("#[[$vendor_name$]]#/#[[$package_name$]]#", "dummy/dummy");
      psiFile = PsiFileFactory.getInstance(project).createFileFromText("composer.json", Objects.requireNonNull(Language.findLanguageByID("JSON")), contents);
      // The file created from text exists only in memory until it is added to the directory; the
      // returned file is the added one.
      psiFile = psiDirectory.add(psiFile).getContainingFile();
    }
    return psiFile;
  }

  /**
   * Does nothing when the copy has no top-level JSON object.
   */
  private static void replaceWithUserRepos(JsonProperty newProperty, JsonFile jsonFile) {
    final JsonObject topObject = JsonUtil.getTopLevelObject(jsonFile);
    if (topObject == null) {
      return;
    }
    final JsonProperty repoProperty = topObject.findProperty("repositories");

    // Undo-transparent, so the edit to the scratch file leaves no undo entry for the user. The
    // document is committed first so that the PSI edit starts from the current text.
    CommandProcessor.getInstance().runUndoTransparentAction(() -> WriteAction.run(() -> {
      PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(jsonFile.getProject());
      Document document = psiDocumentManager.getDocument(jsonFile);
      if (document == null) return;
      psiDocumentManager.commitDocument(document);
      // An existing key is swapped in place; otherwise the property is appended to the top-level
      // object.
      if (repoProperty != null) {
        repoProperty.replace(newProperty);
      }
      else {
        JsonPsiUtil.addProperty(topObject, newProperty, false);
      }
    }));
  }

  @NotNull
  private static JsonProperty getNewRepoProperty(@NotNull Project project, @NotNull VirtualFile userComposer) {
    // Default when the user's file declares no repositories: an empty object, as in
    // "repositories": {}.
    JsonProperty newProperty = new JsonElementGenerator(project).createProperty("repositories", "{}");
    JsonFile userJsonFile = (JsonFile)PsiManager.getInstance(project).findFile(userComposer);
    final JsonObject jsonObject = JsonUtil.getTopLevelObject(userJsonFile);
    if (jsonObject != null) {
      // The user's own property element is returned, so the copy's repositories mirror the user's
      // text as written.
      JsonProperty userReposProperty = ReadAction.compute(() -> jsonObject.findProperty("repositories"));
      if (userReposProperty != null) {
        newProperty = userReposProperty;
      }
    }
    return newProperty;
  }

  @NotNull
  private static List<String> load(@NotNull Path cacheFilePath) {
    try (Reader reader = Files.newBufferedReader(cacheFilePath, StandardCharsets.UTF_8)) {
      List<String> packagesFromFile = new GsonBuilder().create().fromJson(reader, new TypeToken<ArrayList<String>>() {
      }.getType());
      return ObjectUtils.notNull(packagesFromFile, Collections.emptyList());
    }
    catch (NoSuchFileException exception) {
      LOG.info("Composer packages cache " + cacheFilePath + " was not found");
    }
    catch (IOException exception) {
      LOG.warn("Failed to load composer package cache " + cacheFilePath, exception);
    }
    catch (JsonSyntaxException e) {
      LOG.warn("Malformed composer packages cache", e);
    }
    return Collections.emptyList();
  }

  /**
   * Asks Composer for the package names visible through the copied repositories. If an error is
   * reported, the result is the Packagist list with REUSED. With no error and zero names, it is
   * the names with EMPTY; with names, it is COMPOSER.
   */
  private static Pair<List<String>, ComposerPackagesCacheStatusProvider.Status> getCustomPackagesNames(@NotNull Project project, @NotNull VirtualFile file) throws IOException {
    ShowPackageNamesResult packagesNames = ComposerPackagesUtil.getPackagesNames(project, file, EmptyProgressIndicator.notNullize(ProgressManager.getInstance().getProgressIndicator()));
    if (packagesNames.getError() != null) {
      return Pair.create(fetchOrCachePackagistList(false), ComposerPackagesCacheStatusProvider.Status.REUSED);
    }
    return Pair.create(packagesNames.getPackageNames(), ContainerUtil.isEmpty(packagesNames.getPackageNames()) ? ComposerPackagesCacheStatusProvider.Status.EMPTY : ComposerPackagesCacheStatusProvider.Status.COMPOSER);
  }

  /**
   * Overwrites the cache file with the list as a JSON array, creating its folder first. Write
   * failures are only logged, so callers never see them.
   */
  private static void store(@NotNull List<String> newValue) {
    try {
      getOrCreateCacheDir();
      try (Writer writer = Files.newBufferedWriter(getDefaultCachePath(), StandardCharsets.UTF_8)) {
        new GsonBuilder().create().toJson(newValue, writer);
      }
    }
    catch (IOException exception) {
      LOG.warn("Failed to save " + CACHE_FILE_NAME + "composer package cache", exception);
    }
  }

  @NotNull
  private static Path getDefaultCachePath() {
    // Resolves to the IDE system path, then composer_packages, then composer-cache.json; it is
    // recomputed on each call.
    return Paths.get(PathManager.getSystemPath(), PACKAGES_CACHE_DIR, CACHE_FILE_NAME);
  }

  @NotNull
  public static List<String> getPackageNames() {
    return load(getDefaultCachePath());
  }

  /**
   * Gets the path of the default packages cache file
   */
  @Nullable
  public static String getValidComposerJson() {
    return getDefaultCachePath().toString();
  }
}
