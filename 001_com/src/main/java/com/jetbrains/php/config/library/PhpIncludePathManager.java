/*
 * Stores the project's PHP include and exclude path strings in php.xml and mirrors them into the
 * workspace model as PhpIncludePathsEntity records. The setters normalize paths to '/' separators,
 * merge in include paths kept in the older project configuration, and write the merged list back
 * there. They then sync the workspace model only when the set of paths changed; loadState asks for
 * a sync every time. A sync reads the lists on the calling thread, stages a copied storage that
 * keeps at most one entity, and applies it on the event dispatch thread through invokeAndWait.
 */
package com.jetbrains.php.config.library;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.impl.CoreProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.backend.workspace.VirtualFileUrls;
import com.intellij.platform.backend.workspace.WorkspaceModel;
import com.intellij.platform.workspace.storage.EntityStorageKt;
import com.intellij.platform.workspace.storage.ImmutableEntityStorage;
import com.intellij.platform.workspace.storage.MutableEntityStorage;
import com.intellij.platform.workspace.storage.url.VirtualFileUrl;
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.annotations.XCollection;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.PhpProjectWorkspaceConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

@com.intellij.openapi.components.State(
  name = "PhpIncludePathManager",
  storages = @Storage("php.xml")
)
public final class PhpIncludePathManager implements PersistentStateComponent<PhpIncludePathManager.State> {

  private static final Logger LOG = Logger.getInstance(PhpIncludePathManager.class);

  /**
   * Name of one of the old-style libraries that projectOpened removes.
   */
  @NlsSafe public static final String PHP_LIBRARY_NAME = "PHP";

  /**
   * One source object, reused by each entity that doSaveRootsToWorkspaceModel creates.
   */
  private static final @NotNull PhpIncludePathsEntitySource PHP_INCLUDE_PATHS_ENTITY_SOURCE = new PhpIncludePathsEntitySource();

  private final @NotNull Project myProject;
  /**
   * Normalized include path strings as persisted, possibly relative to the project directory. The
   * setters and loadState replace the list; ensureOldPathsSynchronized grows it in place.
   */
  private @NotNull List<String> myIncludePaths = new SmartList<>();
  private @NotNull List<String> myExcludePaths = new SmartList<>();

  /**
   * When true, ensureWorkspaceModelSynchronised returns at once, so changes stay only in the
   * string lists. Volatile, so a value set on one thread is seen on others.
   */
  private volatile boolean myMuted;

  public static @NotNull PhpIncludePathManager getInstance(final @NotNull Project project) {
    return project.getService(PhpIncludePathManager.class);
  }

  public PhpIncludePathManager(final @NotNull Project project) {
    myProject = project;
  }

  public void projectOpened() {
    // delete old-style library so it's removed from the project model
    PhpAdditionalLibraryManager.deleteOldStyleLibrary(myProject, PHP_LIBRARY_NAME);
    //noinspection SpellCheckingInspection
    PhpAdditionalLibraryManager.deleteOldStyleLibrary(myProject, "PHP Runtime");
  }

  /**
   * Contributor roots are appended after the roots resolved from the entities, and duplicates are
   * not removed.
   */
  public @NlsSafe @NotNull List<VirtualFile> getAllIncludedRoots() {
    List<VirtualFile> result = new ArrayList<>(getIncludePaths());
    List<PhpIncludedPathsContributor> contributors = PhpIncludedPathsContributor.EP_NAME.getExtensionList();
    for (PhpIncludedPathsContributor contributor : contributors) {
      result.addAll(contributor.getRoots(myProject));
    }
    return result;
  }

  /**
   * Reads the workspace snapshot, not myIncludePaths, so just after a setter this can lag until
   * the pooled-thread sync is applied.
   */
  public @NotNull Collection<VirtualFile> getIncludePaths() {
    Sequence<PhpIncludePathsEntity> sequence = WorkspaceModel.getInstance(myProject).getCurrentSnapshot().entities(PhpIncludePathsEntity.class);
    return ContainerUtil.<PhpIncludePathsEntity, VirtualFile>flatMap(SequencesKt.asIterable(sequence), entity -> getIncludePaths(entity));
  }

  public static @NotNull List<VirtualFile> getIncludePaths(@NotNull PhpIncludePathsEntity entity) {
    List<VirtualFileUrl> paths = entity.getPaths();
    // URLs that resolve to no VirtualFile are dropped, so the result can be shorter than getPaths.
    return ContainerUtil.mapNotNull(paths, url -> VirtualFileUrls.getVirtualFile(url));
  }

  /**
   * @return Represents list of path values normalized according to system path normalization ('/' is used as file separator)
   */
  public @NlsSafe @NotNull Collection<String> getExcludePath() {
    // Returns the live list, unlike getIncludePath, which returns a copy.
    return myExcludePaths;
  }

  /**
   * @return List of normalized include paths which are used to interact with file index.
   */
  public @NlsSafe @NotNull List<String> getIncludePath() {
    // Merges old configuration paths first, so the copy includes them; as a side effect
    // myIncludePaths can grow and the old configuration is rewritten.
    ensureOldPathsSynchronized(null);
    return new ArrayList<>(myIncludePaths);
  }

  /**
   * @param excludePath Set of paths to be excluded from include path. Paths are replaced by system-independent names.
   */
  public void setExcludePath(final @NlsSafe @NotNull List<String> excludePath) {
    final Set<String> initialExcludePaths = new HashSet<>(myExcludePaths);
    myExcludePaths = new ArrayList<>(preparePaths(excludePath));
    final Set<String> newExcludePaths = new HashSet<>(myExcludePaths);
    // The check compares sets, so reordering only updates the stored list. For example, [a, b]
    // becoming [b, a] syncs nothing.
    if (newExcludePaths.equals(initialExcludePaths)) {
      return;
    }
    // The default project keeps only the strings and gets no workspace entity.
    if (!myProject.isDefault()) {
      ensureWorkspaceModelSynchronised();
    }
  }

  /**
   * @param includePath Set of paths to be included into include path. Paths are replaced by system-independent names.
   */
  public void setIncludePath(@NlsSafe @NotNull List<String> includePath) {
    // The baseline is taken before old paths are merged, so an old path missing from
    // myIncludePaths makes the call count as a change.
    final Set<String> initialIncludePaths = new HashSet<>(myIncludePaths);
    final List<String> addedOldPaths = new SmartList<>();
    ensureOldPathsSynchronized(addedOldPaths);

    myIncludePaths = new ArrayList<>(preparePaths(includePath));
    // Only old paths that were missing before this call are appended. An old path that was already
    // present and is absent from includePath is dropped, and the write-back below removes it from
    // the old configuration as well.
    myIncludePaths.addAll(addedOldPaths);
    final Set<String> newIncludePaths = new HashSet<>(myIncludePaths);
    if (newIncludePaths.equals(initialIncludePaths)) {
      return;
    }

    // Keeping the old configuration equal to the new list stops a later ensureOldPathsSynchronized
    // from re-adding removed paths.
    PhpProjectWorkspaceConfiguration.State configuration = PhpProjectConfigurationFacade.getInstance(myProject).getProjectConfiguration();
    // ensure old configuration is synchronized
    configuration.setIncludePath(myIncludePaths);

    if (!myProject.isDefault()) {
      ensureWorkspaceModelSynchronised();
    }
  }

  private void ensureWorkspaceModelSynchronised() {
    if (myMuted) return;
    // The paths are read here, on the caller's thread, so a pooled thread never touches the lists
    // that the setters and loadState change.
    List<String> includePaths = getIncludePath();
    List<String> excludePaths = myExcludePaths;
    final Application application = ApplicationManager.getApplication();
    // In headless mode without asynchronous tasks, the save runs on the caller's thread and
    // finishes before the setter returns; otherwise it runs on a pooled thread.
    if (application.isHeadlessEnvironment() && !CoreProgressManager.shouldKeepTasksAsynchronousInHeadlessMode()) {
      doSaveRootsToWorkspaceModel(includePaths, excludePaths);
    }
    else {
      application.executeOnPooledThread(() -> doSaveRootsToWorkspaceModel(includePaths, excludePaths));
    }
  }

  private void doSaveRootsToWorkspaceModel(@NotNull List<String> includePaths, @NotNull List<String> excludePaths) {
    // Relative paths resolve against this directory; if it is null, toFileUrls drops them.
    VirtualFile baseDir = ProjectUtil.guessProjectDir(myProject);
    // The include paths come from getIncludePath, which also folds in old configuration paths, so
    // these roots can include paths never passed to the setter.
    List<VirtualFileUrl> newRoots = toFileUrls(myProject, baseDir, includePaths);
    List<VirtualFileUrl> newExcluded = toFileUrls(myProject, baseDir, excludePaths);

    ImmutableEntityStorage entityStorage = WorkspaceModel.getInstance(myProject).getCurrentSnapshot();
    List<PhpIncludePathsEntity> entities = SequencesKt.toList(entityStorage.entities(PhpIncludePathsEntity.class));
    // Only the first entity is kept and updated; the others are removed below.
    PhpIncludePathsEntity mainEntity = CollectionsKt.firstOrNull(entities);

    boolean noEntitiesToRegister = newRoots.isEmpty() && newExcluded.isEmpty();
    if (noEntitiesToRegister && mainEntity == null) {
      return;
    }
    // The method exits early when the single entity already matches. That means the same roots in
    // the same order, and either no exclude container with no new excludes or an equal exclude
    // list. A reordered list does not match and triggers a rewrite.
    if (!noEntitiesToRegister && mainEntity != null && entities.size() == 1) {
      PhpExcludePathsContainer oldExcluded = mainEntity.getExclude();
      if (mainEntity.getPaths().equals(newRoots) &&
          ((oldExcluded == null && ContainerUtil.isEmpty(newExcluded)) || (oldExcluded != null && newExcluded.equals(oldExcluded.getPaths())))) {
        return;
      }
    }

    // Changes are staged on a copy of the snapshot off the event thread, and only applyChangesFrom
    // runs inside invokeAndWait.
    MutableEntityStorage preliminaryBuilder = EntityStorageKt.toBuilder(entityStorage);
    for (int i = 1; i < entities.size(); i++) {
      preliminaryBuilder.removeEntity(entities.get(i));
    }

    if (noEntitiesToRegister) {
      // This is non-null here, because the case of no paths and no entity returned above.
      preliminaryBuilder.removeEntity(mainEntity);
    }
    else {
      if (mainEntity == null) {
        preliminaryBuilder.addEntity(PhpIncludePathsEntity.create(
          newRoots,
          PHP_INCLUDE_PATHS_ENTITY_SOURCE,
          specLibraryEntity -> {
            // A container is set even when newExcluded is empty, so each new entity carries one.
            specLibraryEntity.setExclude(new PhpExcludePathsContainer(newExcluded));
            return Unit.INSTANCE;
          }));
      }
      else {
        preliminaryBuilder.modifyEntity(PhpIncludePathsEntity.Builder.class, mainEntity, specLibraryEntity -> {
          specLibraryEntity.setPaths(newRoots);
          specLibraryEntity.setExclude(new PhpExcludePathsContainer(newExcluded));
          return Unit.INSTANCE;
        });
      }
    }

    // Blocks the calling thread until the change is applied; if the project has been disposed
    // meanwhile, nothing is applied.
    ApplicationManager.getApplication().invokeAndWait(() -> {
      if (myProject.isDisposed()) return;

      PhpAdditionalLibraryManager.modifyWorkspaceModel(myProject, "Updating PHP included paths", (storage) -> {
        storage.applyChangesFrom(preliminaryBuilder);
        return Unit.INSTANCE;
      });
    });
  }

  /**
   * Absolute paths become URLs directly, and relative ones are appended to the base directory's
   * URL. For example, 'lib/vendor' with base '/home/p' becomes the URL for '/home/p/lib/vendor'.
   * Without a base, relative paths are dropped.
   */
  private static @NotNull List<VirtualFileUrl> toFileUrls(@NotNull Project project,
                                                          @Nullable VirtualFile baseDir,
                                                          @NotNull Collection<@NlsSafe String> paths) {
    VirtualFileUrlManager fileUrlManager = WorkspaceModel.getInstance(project).getVirtualFileUrlManager();
    return ContainerUtil.mapNotNull(paths, path -> {
      if (FileUtil.isAbsolute(path)) {
        return fileUrlManager.getOrCreateFromUrl(VfsUtilCore.pathToUrl(path));
      }
      else if (baseDir != null) {
        return fileUrlManager.getOrCreateFromUrl(VfsUtilCore.pathToUrl(baseDir.getPath())).append(path);
      }
      else {
        return null;
      }
    });
  }

  @TestOnly
  public void setMutedForTest(boolean value) {
    myMuted = value;
  }

  @Override
  public @NotNull State getState() {
    // Passes the live lists rather than copies to the state object that is serialized to php.xml.
    final State state = new State();
    state.setSerializedIncludePath(myIncludePaths);
    state.setSerializedExcludePath(myExcludePaths);
    return state;
  }

  private static @NotNull List<String> preparePaths(final List<String> includePaths) {
    // Only separators change, so 'C:\php\lib' becomes 'C:/php/lib'. Paths are neither
    // de-duplicated nor made absolute.
    return ContainerUtil.map(includePaths, FileUtil::toSystemIndependentName);
  }

  @Override
  public void loadState(@NotNull final State state) {
    // Unlike the setters, this step neither compares with the previous paths nor skips the default
    // project.
    myIncludePaths = new ArrayList<>(preparePaths(state.getSerializedIncludePath()));
    myExcludePaths = new ArrayList<>(preparePaths(state.getSerializedExcludePath()));
    ensureOldPathsSynchronized(null);
    ensureWorkspaceModelSynchronised();
  }

  /**
   * Paths stored in the old project configuration but missing from the include paths are added to the include path configuration.
   */
  private void ensureOldPathsSynchronized(final @Nullable List<String> addedOldPaths) {
    PhpProjectWorkspaceConfiguration.State configuration = PhpProjectConfigurationFacade.getInstance(myProject).getProjectConfiguration();
    final List<String> oldIncludePath = preparePaths(configuration.getIncludePath());
    // Old paths are appended in their own order after the current ones, skipping any already
    // present. When addedOldPaths is given, it receives only the newly appended paths.
    for (String path : oldIncludePath) {
      if (!myIncludePaths.contains(path)) {
        myIncludePaths.add(path);
        if (addedOldPaths != null) {
          addedOldPaths.add(path);
        }
      }
    }
    // ensure old configuration is synchronized
    configuration.setIncludePath(myIncludePaths);
  }

  /**
   * Serialized form for php.xml: each list is written as a collection of path elements. The
   * setters keep the list passed in rather than copying it.
   */
  public static final class State {
    private List<String> myIncludePath = new ArrayList<>();
    private List<String> myExcludePath = new ArrayList<>();

    @XCollection(propertyElementName = "include_path", elementName = "path")
    public @NotNull List<String> getSerializedIncludePath() {
      return myIncludePath;
    }

    public void setSerializedIncludePath(@NotNull List<String> includePaths) {
      myIncludePath = includePaths;
    }

    @XCollection(propertyElementName = "exclude_path", elementName = "path")
    public @NotNull List<String> getSerializedExcludePath() {
      return myExcludePath;
    }

    public void setSerializedExcludePath(@NotNull List<String> includePaths) {
      myExcludePath = includePaths;
    }
  }
}
