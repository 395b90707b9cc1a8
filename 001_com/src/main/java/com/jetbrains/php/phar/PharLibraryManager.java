/*
 * Tracks PHAR archives in the project as library roots, keeps a user-managed set of excluded
 * archives, and persists those exclusions as paths in the workspace file. Roots come from the file
 * type index and are mapped into the PHAR file system. They are then published either through the
 * parent's library mechanism or through a single PharRootsEntity in the workspace model, chosen by
 * a registry flag. The excluded set is replaced copy-on-write under EXCLUSION_WRITE_LOCK and read
 * without the lock through a volatile field. VFS listeners keep exclusions following renames,
 * moves, copies and deletions of archives, then pass the affected archive to modifyLibraries.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileCopyEvent;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;
import com.intellij.openapi.vfs.impl.BulkVirtualFileListenerAdapter;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.platform.backend.workspace.VirtualFileUrls;
import com.intellij.platform.backend.workspace.WorkspaceModel;
import com.intellij.platform.workspace.storage.EntitySource;
import com.intellij.platform.workspace.storage.EntityStorage;
import com.intellij.platform.workspace.storage.EntityStorageKt;
import com.intellij.platform.workspace.storage.ImmutableEntityStorage;
import com.intellij.platform.workspace.storage.MutableEntityStorage;
import com.intellij.platform.workspace.storage.url.VirtualFileUrl;
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.annotations.XCollection;
import com.jetbrains.php.config.library.PhpAdditionalLibraryManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

/**
 * Project-level service whose State is stored in the workspace file under the component name
 * "ExcludedPharFiles".
 */
@Service(Service.Level.PROJECT)
@com.intellij.openapi.components.State(name = "ExcludedPharFiles", storages = @Storage("$WORKSPACE_FILE$"))
public final class PharLibraryManager extends PhpAdditionalLibraryManager
  implements PersistentStateComponent<PharLibraryManager.State> {
  private static final Logger LOG = Logger.getInstance(PharLibraryManager.class);
  @NlsSafe
  public static final String PHAR_LIBRARY_NAME = "PHARS";
  private static final EntitySource PHAR_ENTITY_SOURCE = new PharEntitySource();
  /**
   * Read once when the class is initialised, so later changes to the registry key are not seen by
   * this class.
   */
  private static final boolean useWorkspaceEntities = Registry.is("php.use.workspace.entities.for.phars");

  /**
   * Guards every read-modify-write of myExcludedFiles; plain reads skip it and rely on the field
   * being volatile.
   */
  private final Object EXCLUSION_WRITE_LOCK = new Object();
  /**
   * Every writer builds a new set and swaps the reference, so a reader iterating the current set
   * never sees it change underneath.
   */
  private volatile @NotNull Set<VirtualFile> myExcludedFiles = new HashSet<>();

  public static PharLibraryManager getInstance(@NotNull Project project) {
    return project.getService(PharLibraryManager.class);
  }

  private PharLibraryManager(@NotNull Project project, @NotNull CoroutineScope scope) {
    super(project, scope, LOG);
  }

  /**
   * In workspace-entity mode this returns an empty list because roots are published through
   * PharRootsEntity instead. Otherwise it returns getRoots() minus exclusions, copying only when
   * exclusions exist; e.g. roots [a, b, c] with excluded {b} gives [a, c].
   */
  public Collection<VirtualFile> getPharsForAdditionalLibraryContributor() {
    if (useWorkspaceEntities) {
      return Collections.emptyList();
    }

    @NotNull List<VirtualFile> phars = getRoots();
    LOG.trace("myPhars " + phars);
    if (myExcludedFiles.isEmpty()) {
      return phars;
    }
    phars = new ArrayList<>(phars);
    phars.removeAll(myExcludedFiles);
    return phars;
  }

  @Override
  public void projectOpened() {
    // The adapter turns bulk VFS events into the per-file rename, create, move and copy callbacks,
    // while deletions are handled straight from bulk events. Both connections are disposed
    // together with this service.
    myProject.getMessageBus().connect(this).subscribe(VirtualFileManager.VFS_CHANGES, new BulkVirtualFileListenerAdapter(new MyLocalVirtualFileListener()));
    myProject.getMessageBus().connect(this).subscribe(VirtualFileManager.VFS_CHANGES, new PharFileDeletedListener());
    super.projectOpened();
    deleteOldStyleLibrary(myProject, PHAR_LIBRARY_NAME);
  }

  @Override
  protected void loadInitialRoots(List<VirtualFile> roots) {
    if (!useWorkspaceEntities) {
      return;
    }

    PharRootsEntity pharRootsEntity = getPharRootsEntity(WorkspaceModel.getInstance(myProject).getCurrentSnapshot());
    if (pharRootsEntity == null) {
      return;
    }
    pharRootsEntity.getRoots().forEach(root -> {
      VirtualFile file = VirtualFileUrls.getVirtualFile(root);
      if (file != null && file.isValid() && PharFileType.isPhar(file)) {
        roots.add(file);
      }
    });

    Set<VirtualFile> excludedRoots = new HashSet<>();
    pharRootsEntity.getExcludedRoots().forEach(root -> {
      VirtualFile file = VirtualFileUrls.getVirtualFile(root);
      if (file != null && file.isValid() && PharFileType.isPhar(file)) {
        excludedRoots.add(file);
      }
    });
    synchronized (EXCLUSION_WRITE_LOCK) {
      myExcludedFiles = excludedRoots;
    }
  }

  /**
   * Only the first entity is read; saveRootsToWorkspaceModel removes any beyond the first.
   */
  private static @Nullable PharRootsEntity getPharRootsEntity(EntityStorage entityStorage) {
    Sequence<PharRootsEntity> entities = entityStorage.entities(PharRootsEntity.class);
    return SequencesKt.firstOrNull(entities);
  }

  @Override
  protected @NotNull @Unmodifiable Collection<VirtualFile> collectRoots() {
    Collection<VirtualFile> result = ReadAction.nonBlocking(() -> {
      Collection<VirtualFile> items = FileTypeIndex.getFiles(PharFileType.INSTANCE, GlobalSearchScope.allScope(myProject));
      PharFileSystem pharFileSystem = PharFileSystem.getInstance();
      // keep only phars that are not already inside the phar file system
      return ContainerUtil.filter(items, f -> f.getFileSystem() != pharFileSystem);
    }).inSmartMode(myProject).expireWith(this).executeSynchronously();
    return result;
  }

  @Override
  protected void addPatchedRoots(@NotNull Collection<? extends VirtualFile> rootsToAdd, @NotNull List<? super VirtualFile> newRoots) {
    PharFileSystem pharFileSystem = PharFileSystem.getInstance();
    for (VirtualFile file : rootsToAdd) {
      if (file.getFileSystem() != pharFileSystem) {
        file = pharFileSystem.refreshAndFindFileByPath(file.getPath());
      }
      if (file != null) {
        LOG.trace("Added " + file.getPath());
        newRoots.add(file);
      }
    }
  }

  @Override
  protected void notifyPlatformLibraryRootsChanged(@NotNull List<VirtualFile> newRoots, @NotNull Collection<VirtualFile> oldRoots) {
    if (useWorkspaceEntities) {
      saveRootsToWorkspaceModel(newRoots);
    }
    else {
      super.notifyPlatformLibraryRootsChanged(newRoots, oldRoots);
    }
  }

  /**
   * Writes roots and exclusions into a single PharRootsEntity. It skips the write when there are
   * no roots and no entity, or when exactly one entity already holds equal lists. Otherwise it
   * removes every entity when there are no roots, creates one when none exists, or updates the
   * first and removes the rest. The changes are prepared on a builder copied from the snapshot,
   * then applied inside modifyWorkspaceModel.
   */
  private void saveRootsToWorkspaceModel(@NotNull List<VirtualFile> newRoots) {
    WorkspaceModel workspaceModel = WorkspaceModel.getInstance(myProject);
    ImmutableEntityStorage oldEntityStorage = workspaceModel.getCurrentSnapshot();
    List<PharRootsEntity> entities = SequencesKt.toList(oldEntityStorage.entities(PharRootsEntity.class));
    if (newRoots.isEmpty() && entities.isEmpty()) {
      return;
    }
    PharRootsEntity pharRootsEntity = CollectionsKt.firstOrNull(entities);

    VirtualFileUrlManager virtualFileUrlManager = workspaceModel.getVirtualFileUrlManager();
    List<VirtualFileUrl> newRootsUrls = ContainerUtil.map(newRoots, file -> virtualFileUrlManager.getOrCreateFromUrl(file.getUrl()));

    ArrayList<VirtualFile> currentExcluded;
    synchronized (EXCLUSION_WRITE_LOCK) {
      // Takes a copy of the current exclusions so the URL mapping below works on a fixed
      // collection.
      currentExcluded = new ArrayList<>(myExcludedFiles);
    }

    List<VirtualFileUrl> excludedUrls = ContainerUtil.map(currentExcluded, file -> virtualFileUrlManager.getOrCreateFromUrl(file.getUrl()));
    // List equality is order-sensitive, so the same roots in a different order, or exclusions
    // iterated from the HashSet in another order, still cause a write.
    if (!newRoots.isEmpty() && pharRootsEntity != null &&
        entities.size() == 1 &&
        pharRootsEntity.getRoots().equals(newRootsUrls) &&
        pharRootsEntity.getExcludedRoots().equals(excludedUrls)) {
      return;
    }

    MutableEntityStorage preliminaryBuilder = EntityStorageKt.toBuilder(oldEntityStorage);
    // With no roots left, every entity is removed rather than kept empty.
    if (newRoots.isEmpty()) {
      for (PharRootsEntity entity : entities) {
        preliminaryBuilder.removeEntity(entity);
      }
    }
    else if (pharRootsEntity == null) {
      preliminaryBuilder.addEntity(PharRootsEntity.create(newRootsUrls, excludedUrls, PHAR_ENTITY_SOURCE));
    }
    else {
      preliminaryBuilder.modifyEntity(PharRootsEntity.Builder.class, pharRootsEntity, entity -> {
        entity.setRoots(newRootsUrls);
        entity.setExcludedRoots(excludedUrls);
        return Unit.INSTANCE;
      });

      // Index 0 was updated above; entities from index 1 onward are removed so one entity remains.
      for (int i = 1; i < entities.size(); i++) {
        preliminaryBuilder.removeEntity(entities.get(i));
      }
    }

    //noinspection UnstableApiUsage
    modifyWorkspaceModel(myProject, "Updating PHARs",
                         builder -> {
                           // Replays the changes prepared on the snapshot copy onto the builder
                           // supplied by modifyWorkspaceModel.
                           builder.applyChangesFrom(preliminaryBuilder);
                           return Unit.INSTANCE;
                         });
  }

  /**
   * Returns the PHAR file system counterpart of the event's file, or null when the project is
   * missing or disposed or the file is not a PHAR. Read access must be held, or the assertion
   * fails.
   */
  private static @Nullable VirtualFile getFile(VirtualFileEvent event, Project project) {
    if (project == null || project.isDisposed()) {
      return null;
    }
    ApplicationManager.getApplication().assertReadAccessAllowed();
    VirtualFile file = event.getFile();
    if (!PharFileType.isPhar(file)) {
      return null;
    }
    return PharFileSystem.getInstance().refreshAndFindFileByPath(file.getPath());
  }

  public boolean isExcluded(@NotNull VirtualFile pharFile) {
    return myExcludedFiles.contains(pharFile);
  }

  /**
   * Copies the set, adds or removes the given files, and swaps the reference under the lock. Roots
   * are read before and after the swap; in non-workspace mode both lists go to fireLibraryChanged,
   * otherwise the new roots are saved to the workspace model.
   */
  public void setExcluded(VirtualFile @NotNull [] pharFiles, boolean excluded) {
    if (LOG.isTraceEnabled()) {
      @NonNls StringBuilder sb = new StringBuilder("SetExcluded ").append(excluded).append('\n');
      for (@NotNull VirtualFile pharFile : pharFiles) {
        sb.append(pharFile.getPath()).append('\n');
      }
      LOG.trace(sb.toString());
    }
    List<VirtualFile> oldRoots = getRoots();
    synchronized (EXCLUSION_WRITE_LOCK) {
      Set<VirtualFile> excludedFiles = new HashSet<>(myExcludedFiles);
      if (excluded) {
        ContainerUtil.addAll(excludedFiles, pharFiles);
      }
      else {
        ContainerUtil.removeAll(excludedFiles, pharFiles);
      }
      myExcludedFiles = excludedFiles;
    }
    List<VirtualFile> newRoots = getRoots();
    if (useWorkspaceEntities) {
      saveRootsToWorkspaceModel(newRoots);
    }
    else {
      fireLibraryChanged(myProject, getPresentableLibraryName(), newRoots, oldRoots);
    }
  }

  @Override
  protected @Nls @NotNull String getPresentableLibraryName() {
    return PHAR_LIBRARY_NAME;
  }

  @Override
  public State getState() {
    return new State(myExcludedFiles);
  }

  @Override
  public void loadState(@NotNull State state) {
    Set<VirtualFile> excludedFiles = new HashSet<>();
    PharFileSystem pharFileSystem = PharFileSystem.getInstance();
    for (String path : state.getPaths()) {
      VirtualFile pharFile = pharFileSystem.findFileByPath(path);
      if (pharFile != null) {
        excludedFiles.add(pharFile);
      }
    }
    synchronized (EXCLUSION_WRITE_LOCK) {
      myExcludedFiles = excludedFiles;
    }
    if (LOG.isTraceEnabled()) {
      @NonNls StringBuilder sb = new StringBuilder("Loaded state ").append('\n');
      for (VirtualFile pharFile : myExcludedFiles) {
        sb.append(pharFile.getPath()).append('\n');
      }
      LOG.trace(sb.toString());
    }
  }

  /**
   * removeInvalidFiles is true only when called after a deletion, where the file passed is null.
   */
  private void saveBothPharAndExcludedPaths(VirtualFile realPharFile, boolean removeInvalidFiles) {
    modifyLibraries(realPharFile, removeInvalidFiles);
  }

  /**
   * Bean for the XML serializer, which needs the public no-argument constructor and the
   * getter/setter pair. Paths are written as "path" elements within "excludedPaths".
   */
  public static class State {
    private List<String> myPaths = new ArrayList<>();

    public State() {
    }

    public State(Collection<? extends VirtualFile> pharFiles) {
      for (VirtualFile pharFile : pharFiles) {
        myPaths.add(pharFile.getPath());
      }
    }

    @XCollection(propertyElementName = "excludedPaths", elementName = "path")
    public List<String> getPaths() {
      return myPaths;
    }

    public void setPaths(List<String> paths) {
      myPaths = paths;
    }
  }

  /**
   * Lets an exclusion follow an archive that gets a new name or location. When an excluded entry
   * matches the file's previous location, the PHAR file system file at the new location is added
   * to the set. The entry for the old location stays in the set.
   */
  private class MyLocalVirtualFileListener implements VirtualFileListener {
    @Override
    public void propertyChanged(@NotNull VirtualFilePropertyEvent event) {
      if (!VirtualFile.PROP_NAME.equals(event.getPropertyName())) {
        return;
      }

      VirtualFile file = event.getFile();
      if (!PharFileType.isPhar(file)) {
        return;
      }

      LOG.trace("Property changed on " + file.getPath());
      VirtualFile realPharFile = PharFileSystem.getInstance().refreshAndFindFileByPath(file.getPath());
      if (realPharFile == null) {
        LOG.warn("Failed to find phar file on '" + file.getPath() + "'");
        return;
      }

      synchronized (EXCLUSION_WRITE_LOCK) {
        for (VirtualFile excludedFile : myExcludedFiles) {
          if (matches(excludedFile, file.getParent(), (String)event.getOldValue())) {
            LOG.trace("Should exclude");
            Set<VirtualFile> excludedFiles = new HashSet<>(myExcludedFiles);
            excludedFiles.add(realPharFile);
            myExcludedFiles = excludedFiles;
            break;
          }
        }
      }
      // Runs whether or not an exclusion matched, so every renamed archive is passed on.
      saveBothPharAndExcludedPaths(realPharFile, false);
    }

    @Override
    public void fileCreated(@NotNull VirtualFileEvent event) {
      VirtualFile file = getFile(event, myProject);
      if (file == null) {
        return;
      }
      LOG.trace("FileCreated " + file.getPath());
      saveBothPharAndExcludedPaths(file, false);
    }

    @Override
    public void fileMoved(@NotNull VirtualFileMoveEvent event) {
      VirtualFile file = event.getFile();
      if (!PharFileType.isPhar(file)) {
        return;
      }
      VirtualFile realPharFile = PharFileSystem.getInstance().refreshAndFindFileByPath(file.getPath());
      if (realPharFile == null) {
        LOG.warn("Failed to find phar file on '" + file.getPath() + "'");
        return;
      }
      LOG.trace("FileMoved " + realPharFile.getPath());
      synchronized (EXCLUSION_WRITE_LOCK) {
        LOG.trace("OldParent path " + event.getOldParent().getPath());
        for (VirtualFile excludedFile : myExcludedFiles) {
          if (matches(excludedFile, event.getOldParent(), file.getName())) {
            LOG.trace("Should exclude");
            Set<VirtualFile> excludedFiles = new HashSet<>(myExcludedFiles);
            excludedFiles.add(realPharFile);
            myExcludedFiles = excludedFiles;
            break;
          }
        }
      }
      saveBothPharAndExcludedPaths(file, false);
    }

    /**
     * True when the excluded file has the given name and its parent path resolves in the local
     * file system to localParent; the parent lookup refreshes, so it may touch the disk.
     */
    private static boolean matches(VirtualFile pharFile, VirtualFile localParent, @NotNull String name) {
      if (!name.equals(pharFile.getName())) {
        return false;
      }
      String path = pharFile.getPath();
      String parentPath = PathUtil.getParentPath(path);
      VirtualFile localPharParent = LocalFileSystem.getInstance().refreshAndFindFileByPath(parentPath);
      boolean equals = localParent.equals(localPharParent);
      if (LOG.isTraceEnabled()) {
        LOG.trace("Matches phar " + pharFile.getPath() + ", local parent " + localParent.getPath() + ", name " + name + " " + equals);
      }
      return equals;
    }

    @Override
    public void fileCopied(@NotNull VirtualFileCopyEvent event) {
      VirtualFile file = event.getFile();
      if (!PharFileType.isPhar(file)) {
        return;
      }

      LOG.trace("FileCopied " + file.getPath());

      PharFileSystem pharFileSystem = PharFileSystem.getInstance();
      VirtualFile realPharFile = pharFileSystem.refreshAndFindFileByPath(file.getPath());
      if (realPharFile == null) {
        LOG.warn("Failed to find phar file on '" + file.getPath() + "'");
        return;
      }
      VirtualFile realOriginalPhar = pharFileSystem.refreshAndFindFileByPath(event.getOriginalFile().getPath());
      if (realOriginalPhar != null) {
        synchronized (EXCLUSION_WRITE_LOCK) {
          if (myExcludedFiles.contains(realOriginalPhar)) {
            LOG.trace("Should exclude");
            Set<VirtualFile> excludedFiles = new HashSet<>(myExcludedFiles);
            excludedFiles.add(realPharFile);
            myExcludedFiles = excludedFiles;
          }
        }
      }
      saveBothPharAndExcludedPaths(realPharFile, false);
    }
  }

  private class PharFileDeletedListener implements VirtualFileListener, BulkFileListener {
    @Override
    public void after(@NotNull List<? extends @NotNull VFileEvent> events) {
      for (VFileEvent event : events) {
        if (event instanceof VFileDeleteEvent) {
          VirtualFile deletedFile = ((VFileDeleteEvent)event).getFile();
          onFileDelete(deletedFile);
        }
      }
    }

    private void onFileDelete(@NotNull VirtualFile realPharFile) {
      // Deletions in other file systems, such as the local one, are ignored; only files whose file
      // system protocol is "phar" are handled.
      if (!realPharFile.getFileSystem().getProtocol().equals("phar")) {
        return;
      }

      LOG.trace("FileDeleted in phar " + realPharFile.getPath());

      synchronized (EXCLUSION_WRITE_LOCK) {
        // Removing a file that was not excluded leaves an equal set, but the set is still copied
        // and swapped.
        Set<VirtualFile> excludedFiles = new HashSet<>(myExcludedFiles);
        excludedFiles.remove(realPharFile);
        myExcludedFiles = excludedFiles;
      }
      saveBothPharAndExcludedPaths(null, true);
    }
  }
}
