/*
 * Collects the PHP runtime library root directories of a project and makes them available for
 * indexing, stub-file checks and editor and VCS upkeep. A registry flag picks one of two modes. In
 * workspace-model mode, roots are read from PhpRuntimeExtensionsEntity entities in the current
 * snapshot. Otherwise they are computed from the runtime library root providers and cached per
 * project against a modification tracker kept under a project key. firePhpRuntimeRootsChanged and
 * projectOpened re-register the roots through PhpLibraryRootUtil, with invalidateCache as the
 * callback; applyNewStubsPath closes editors showing stub files and then rewrites the Git
 * directory mappings.
 */
package com.jetbrains.php.config.library;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.module.ModuleTypeWithWebFeatures;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.ModuleListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.AdditionalLibraryRootsListener;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsDirectoryMapping;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.intellij.platform.backend.workspace.VirtualFileUrls;
import com.intellij.platform.backend.workspace.WorkspaceModel;
import com.intellij.platform.workspace.storage.EntityStorage;
import com.intellij.platform.workspace.storage.url.VirtualFileUrl;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValueProvider.Result;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.IndexableSetContributor;
import com.intellij.vcsUtil.VcsUtil;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndex;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpRuntimeConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpRuntimeLibraryRootsProvider extends IndexableSetContributor {

  private static final Logger LOG = Logger.getInstance(PhpRuntimeLibraryRootsProvider.class);

  /**
   * VCS name matched and written by updateGitMappings for the stubs directory mapping.
   */
  private static final String GIT_VCS_NAME = "Git";

  /**
   * The flag is read on every call rather than stored, so the mode can change between calls; the
   * second argument is used when the registry has no value for the key.
   */
  private static boolean useWorkspaceModelForPhpRuntime() {
    return Registry.is("php.use.workspace.model.for.runtime.support.configuration", true);
  }

  @Override
  public @NotNull Set<VirtualFile> getAdditionalRootsToIndex() {
    // Runtime roots depend on the project, so nothing is contributed at application level.
    return Collections.emptySet();
  }

  @Override
  public @NotNull Set<VirtualFile> getAdditionalProjectRootsToIndex(@NotNull Project project) {
    // In workspace-model mode this contributor adds nothing; the roots are held as workspace
    // entities and read in getLibraryRoots.
    if (useWorkspaceModelForPhpRuntime()) {
      return Collections.emptySet();
    }

    // Test projects without a web module index no runtime roots; the listener set up in
    // projectOpened fires a change once the first web module is added.
    if (ApplicationManager.getApplication().isUnitTestMode() && !hasWebModules(project)) {
      return Collections.emptySet();
    }

    return getLibraryRoots(project);
  }

  /**
   * Each direct child directory of every runtime provider's roots is one module, keyed by its
   * name, and dot-named directories are skipped. A duplicate name keeps the later entry, so if two
   * providers both contain "standard", the one from the later provider wins. The ".ignore" check
   * runs after this merge, so an ignored later copy also hides an earlier copy that is not
   * ignored.
   */
  public static @NotNull Set<VirtualFile> getLibraryRootsBeforeFiltering(@NotNull Project project) {
    LOG.trace("Collecting PHP Runtime modules...");

    Map<String, @NotNull VirtualFile> modules = StreamEx.of(PhpLibraryRoot.EP_NAME.getExtensionList())
      .map(PhpLibraryRoot::getProvider)
      .peek(it -> LOG.trace("Provider '" + it.getClass() + "' from '" + PathUtil.getJarPathForClass(it.getClass()) + "'"))
      .filter(PhpLibraryRootProvider::isRuntime)
      .flatMap(it -> it.getLibraryRoots(project))
      .map(VirtualFile::getChildren)
      .flatMap(Arrays::stream)
      .filter(VirtualFile::isDirectory)
      .remove(module -> module.getName().startsWith("."))
      .peek(module -> LOG.trace("Module '" + module.getName() + "' " + (module.findChild(".ignore") == null ? "added" : "ignored")))
      .collect(Collectors.toMap(VirtualFile::getName, Function.identity(), (curr, next) -> next));

    return modules.values().stream()
      .filter(it -> it.findChild(".ignore") == null)
      .collect(Collectors.toSet());
  }

  /**
   * True if at least one module of the project supports web features.
   */
  private static boolean hasWebModules(@NotNull Project project) {
    return ContainerUtil.or(ModuleManager.getInstance(project).getModules(), module -> ModuleTypeWithWebFeatures.isAvailable(module));
  }

  /**
   * The workspace-model branch reads the snapshot on each call and is not cached; URLs that no
   * longer resolve to a VirtualFile are dropped by mapNotNull.
   */
  public static @NotNull Set<VirtualFile> getLibraryRoots(@NotNull Project project) {
    if (useWorkspaceModelForPhpRuntime()) {
      EntityStorage current = WorkspaceModel.getInstance(project).getCurrentSnapshot();
      Sequence<VirtualFileUrl> urls =
        SequencesKt.flatMapIterable(current.entities(PhpRuntimeExtensionsEntity.class), PhpRuntimeExtensionsEntity::getRoots);
      Sequence<VirtualFile> files = SequencesKt.mapNotNull(urls, url -> VirtualFileUrls.getVirtualFile(url));
      return SequencesKt.toSet(files);
    }
    return getLibraryRootsWithoutWorkspaceModel(project, false);
  }

  /**
   * Two separate lambdas are used because the manager keys a cached value on the provider's class.
   * As a result, the expanded and plain sets get separate cache slots on the project; a single
   * lambda capturing the flag would make them share one slot.
   */
  private static @NotNull Set<VirtualFile> getLibraryRootsWithoutWorkspaceModel(@NotNull Project project, boolean expanded) {
    LOG.assertTrue(!useWorkspaceModelForPhpRuntime());
    ProgressManager.checkCanceled();
    CachedValueProvider<Set<VirtualFile>> provider = expanded ? () -> doGetRootsInternal(project, true)
                                                              : () -> doGetRootsInternal(project, false);
    return CachedValuesManager.getManager(project).getCachedValue(project, provider);
  }

  /**
   * The result is invalidated when the tracker is bumped, when the VFS structure changes, or when
   * any of the roots change.
   */
  private static @NotNull Result<Set<VirtualFile>> doGetRootsInternal(@NotNull Project project, boolean expanded) {
    LOG.assertTrue(!useWorkspaceModelForPhpRuntime());
    Set<VirtualFile> roots = getLibraryRootsFromExtensionPoint(project)
      .flatMap(e -> expanded ? expandChildrenDirectories(e) : Stream.of(e))
      .toSet();
    return createCacheResult(roots, project, roots.toArray());
  }

  /**
   * An extension missing from the settings map counts as enabled (default true); only an explicit
   * false excludes it. A root is also dropped when the workspace file index already places it in a
   * file set, and that lookup runs synchronously inside a non-blocking read action.
   */
  private static @NotNull StreamEx<VirtualFile> getLibraryRootsFromExtensionPoint(@NotNull Project project) {
    Map<String, Boolean> extensions = PhpRuntimeConfiguration.getInstance(project).getExtensions();
    WorkspaceFileIndex workspaceFileIndex = WorkspaceFileIndex.getInstance(project);
    return StreamEx.of(getLibraryRootsBeforeFiltering(project))
      .peek(extension -> LOG.trace("Extension '" + extension.getName() + "' " + (extensions.getOrDefault(extension.getName(), true) ? "added" : "ignored")))
      .filter(extension -> extensions.getOrDefault(extension.getName(), true))
      .filter(
        extension -> ReadAction.nonBlocking(
          () -> workspaceFileIndex.findFileSet(extension,
                                               true,
                                               true,
                                               true,
                                               false,
                                               true, false) == null)
          .executeSynchronously());
  }

  /**
   * The visitor is also called for the root itself, so the root is part of the result together
   * with every directory below it; returning true makes the walk descend into children.
   */
  private static Stream<? extends VirtualFile> expandChildrenDirectories(VirtualFile root) {
    Collection<VirtualFile> res = new ArrayList<>();
    VfsUtilCore.visitChildrenRecursively(root, new VirtualFileVisitor<>() {
      @Override
      public boolean visitFile(@NotNull VirtualFile file) {
        if (file.isDirectory()) {
          res.add(file);
        }
        return true;
      }
    });
    return res.stream();
  }

  public static boolean isInStubRoots(Project project, @NotNull VirtualFile file) {
    if (useWorkspaceModelForPhpRuntime()) {
      return PhpRuntimeRootEntityWorkspaceFileIndexContributor.isUnderRuntimeRoot(project, file);
    }
    // The file's parent must be one of the expanded directories. A file at any depth under a root
    // therefore matches, but a root directory itself does not, because its parent lies outside.
    return getLibraryRootsWithoutWorkspaceModel(project, true).contains(file.getParent());
  }

  /**
   * Project-scoped tracker, created on first use by createCacheResult and bumped by
   * invalidateCache.
   */
  private static final Key<SimpleModificationTracker> TRACKER = Key.create("phpRuntimeLibraryRoots");

  public static @NotNull <T> Result<T> createCacheResult(@Nullable T value, @NotNull Project project, Object... deps) {
    SimpleModificationTracker tracker = TRACKER.get(project);
    // Created lazily; until a cached value is first computed, invalidateCache finds no tracker and
    // does nothing.
    if (tracker == null) {
      TRACKER.set(project, tracker = new SimpleModificationTracker());
    }
    return Result.create(value, tracker, VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS, deps);
  }

  @Deprecated
  public static @Nullable VirtualFile findFile(@NotNull String name, @NotNull Project project) {
    // Returns a child with the given name from any root; if several roots contain it, findAny does
    // not specify which one is returned.
    return getLibraryRoots(project).stream().map(root -> root.findChild(name)).filter(Objects::nonNull).findAny().orElse(null);
  }

  /**
   * Workspace entities are refreshed in both modes; only the legacy mode also notifies
   * library-root listeners.
   */
  public static void firePhpRuntimeRootsChanged(@NotNull Project project, @NotNull Collection<VirtualFile> oldRoots) {
    ensureWorkspaceEntitiesAreUpToDate(project);

    if (!useWorkspaceModelForPhpRuntime()) {
      ApplicationManager.getApplication().runWriteAction(() -> {
        // The cache is invalidated before newRoots is read, so listeners compare oldRoots with
        // freshly computed roots rather than a stale cached set.
        invalidateCache(project);
        Set<VirtualFile> newRoots = getLibraryRoots(project);
        String presentableLibraryName = PhpBundle.message("PhpProjectConfigurable.php.runtime");
        AdditionalLibraryRootsListener.fireAdditionalLibraryChanged(project, presentableLibraryName, oldRoots, newRoots,
                                                                    presentableLibraryName);
      });
    }
  }

  private static void invalidateCache(@NotNull Project project) {
    LOG.trace("Cache invalidated");
    SimpleModificationTracker tracker = TRACKER.get(project);
    if (tracker != null) {
      tracker.incModificationCount();
    }
  }

  public static void applyNewStubsPath(@NotNull String previousDefaultStubsPath,
                                       @NotNull String newDefaultStubsPath,
                                       @NotNull Project project) {
    // Open editors are closed using the roots as they are before the mappings change.
    closePreviousStubFiles(project);
    updateGitMappings(previousDefaultStubsPath, newDefaultStubsPath, project);
  }

  private static void closePreviousStubFiles(@NotNull Project project) {
    final Predicate<VirtualFile> isFromStubs;
    if (useWorkspaceModelForPhpRuntime()) {
      isFromStubs = file -> PhpRuntimeRootEntityWorkspaceFileIndexContributor.isUnderRuntimeRoot(project, file);
    }
    else {
      Set<VirtualFile> roots = getLibraryRoots(project);
      // With no roots there is nothing to match, so no editors are looked at.
      if (roots.isEmpty()) {
        return;
      }
      isFromStubs = file -> VfsUtilCore.isUnder(file, roots);
    }

    FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
    if (fileEditorManager != null) {
      // Only editors of this project that are EditorEx and have a backing file are checked; each
      // matching file is closed through the file editor manager.
      StreamEx.of(EditorFactory.getInstance().getAllEditors())
        .filter(e -> e.getProject() == project)
        .select(EditorEx.class)
        .map(EditorEx::getVirtualFile)
        .nonNull()
        .filter(isFromStubs)
        .forEach(fileEditorManager::closeFile);
    }
  }

  private static void updateGitMappings(@NotNull String previousDefaultStubsPath,
                                        @NotNull String newDefaultStubsPath,
                                        @NotNull Project project) {
    ProjectLevelVcsManager manager = ProjectLevelVcsManager.getInstance(project);
    List<VcsDirectoryMapping> mappings = manager.getDirectoryMappings();

    // An empty previous path means no mapping existed before. Only a Git mapping whose directory
    // equals that path exactly is removed; mappings of other VCSs on the same directory are kept.
    if (!previousDefaultStubsPath.isEmpty()) {
      mappings = ContainerUtil.filter(mappings,
                                      mapping -> !mapping.getVcs().equals(GIT_VCS_NAME) ||
                                                 !mapping.getDirectory().equals(previousDefaultStubsPath));
    }
    if (!newDefaultStubsPath.isEmpty()) {
      // The new mapping is added only when the new path already exists and holds a .git directory;
      // the lookup may refresh the VFS to find it.
      VirtualFile file = VfsUtil.findFileByIoFile(new File(newDefaultStubsPath), true);
      if (file != null) {
        VirtualFile git = file.findChild(".git");
        if (git != null && git.isDirectory()) {
          mappings =
            VcsUtil.addMapping(mappings, newDefaultStubsPath, GIT_VCS_NAME);
        }
      }
    }
    // When both paths are empty the mappings are left untouched; otherwise they are written back
    // even if nothing changed.
    if (!previousDefaultStubsPath.isEmpty() || !newDefaultStubsPath.isEmpty()) {
      manager.setDirectoryMappings(mappings);
    }
  }

  public static void projectOpened(Project project) {
    ensureWorkspaceEntitiesAreUpToDate(project);
    if (ApplicationManager.getApplication().isUnitTestMode() && !hasWebModules(project)) {
      // The listener exists only in tests without web modules, so that the runtime roots are
      // announced when web support first appears.
      project.getMessageBus().connect().subscribe(ModuleListener.TOPIC, new ModuleListener() {
        @Override
        public void modulesAdded(@NotNull Project project, @NotNull List<? extends Module> modules) {
          // Fires only when the added modules include a web module and no web module existed
          // before, so the first such addition triggers it; oldRoots is empty because nothing was
          // indexed until then.
          if (!ContainerUtil.exists(modules, module -> ModuleTypeWithWebFeatures.isAvailable(module))) return;
          for (Module otherModule : ModuleManager.getInstance(project).getModules()) {
            if (ModuleTypeWithWebFeatures.isAvailable(otherModule) && !modules.contains(otherModule)) return;
          }
          firePhpRuntimeRootsChanged(project, Collections.emptyList());
        }
      });
    }
  }

  /**
   * Chooses which roots to register: in workspace-model mode the filtered provider roots, with
   * none for test projects that lack web modules; in legacy mode an empty list. invalidateCache is
   * passed as the callback.
   */
  private static void ensureWorkspaceEntitiesAreUpToDate(@NotNull Project project) {
    List<VirtualFile> roots;
    if (useWorkspaceModelForPhpRuntime()) {
      // In unit test mode without web modules no runtime roots are registered
      if (ApplicationManager.getApplication().isUnitTestMode() && !hasWebModules(project)) {
        roots = Collections.emptyList();
      }
      else {
        roots = getLibraryRootsFromExtensionPoint(project).toList();
      }
    }
    else {
      // An empty list rather than null is passed when the workspace model is not used
      roots = Collections.emptyList();
    }

    PhpLibraryRootUtil.registerRuntimeRoots(project, roots, () -> invalidateCache(project));
  }
}
