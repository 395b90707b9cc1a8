/*
 * Keeps a URL-sorted list of extra library roots for a project and reports each change to the
 * platform as additional library roots. After projectOpened, library-root events, some
 * workspace-model changes and PHAR file-type index changes each request an update from the
 * updater. The updater later calls updateProjectLibrary, which replaces the list with what the
 * subclass's collectRoots returns. modifyLibraries instead keeps the current roots, adds one file
 * and may drop invalid ones. Writes to myRoots happen under ROOTS_WRITE_LOCK, and readers see the
 * volatile reference to a list that is swapped whole rather than edited. Static helpers fire the
 * platform event, edit the workspace model in a write action and remove module libraries by name.
 */
package com.jetbrains.php.config.library;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.AdditionalLibraryRootsListener;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ex.ProjectRootManagerEx;
import com.intellij.openapi.roots.impl.OrderEntryUtil;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.backend.workspace.WorkspaceModel;
import com.intellij.platform.backend.workspace.WorkspaceModelChangeListener;
import com.intellij.platform.backend.workspace.WorkspaceModelTopics;
import com.intellij.platform.workspace.jps.entities.ContentRootEntity;
import com.intellij.platform.workspace.jps.entities.ModuleEntity;
import com.intellij.platform.workspace.jps.entities.SourceRootEntity;
import com.intellij.platform.workspace.storage.MutableEntityStorage;
import com.intellij.platform.workspace.storage.VersionedStorageChange;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.util.ModalityUiUtil;
import com.intellij.util.SystemProperties;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.SortedList;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.workspaceModel.ide.impl.legacyBridge.project.ProjectRootManagerBridge;
import com.jetbrains.php.phar.PharFileType;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public abstract class PhpAdditionalLibraryManager implements AdditionalLibraryRootsListener, Disposable {
  private final Logger LOG;

  /**
   * Case-sensitive URL order, so two lists built from the same files in any order end up
   * element-for-element equal, which is what the change check in applyRootsChange relies on.
   */
  private static final Comparator<VirtualFile> FILE_COMPARATOR = (o1, o2) -> {
    return StringUtil.compare(o1.getUrl(), o2.getUrl(), false);
  };

  protected final Project myProject;

  /**
   * Serialises writers of myRoots and myLastRootsChangeTimestampMillis; readers go through the
   * volatile field without locking.
   */
  private final Object ROOTS_WRITE_LOCK = new Object();

  /**
   * In this class a list is only published after it is fully built and is not mutated afterwards,
   * so a reader can iterate a snapshot while a new list is being prepared.
   */
  private volatile List<VirtualFile> myRoots = createInitialEmptyRootList();
  /**
   * Starts at 0, so the first real change gives a huge delta and never triggers the
   * frequent-change warning.
   */
  private long myLastRootsChangeTimestampMillis;

  /**
   * When set and running headless, notifyPlatformLibraryRootsChanged skips firing the platform
   * event.
   */
  protected boolean myWorkSynchronouslyInHeadlessEnvironment;

  private final PhpLibraryUpdater myLibraryUpdater;

  protected PhpAdditionalLibraryManager(@NotNull Project project, @NotNull CoroutineScope coroutineScope, @NotNull Logger logger) {
    this.myProject = project;
    this.LOG = logger;

    Duration updaterDelay = Duration.ofMillis(10);
    // The system property chooses between two updater implementations; both wait 10 ms and then
    // call updateProjectLibrary.
    boolean isNewUpdater = SystemProperties.getBooleanProperty("php.additional.library.manager.new.updater", false);
    myLibraryUpdater = isNewUpdater ? PhpLibraryUpdaterKt.phpLibraryUpdaterNonCancellable(project, coroutineScope, updaterDelay, () -> updateProjectLibrary())
                                    : PhpLibraryUpdaterKt.oldPhpLibraryUpdater(project, this, updaterDelay, () -> updateProjectLibrary());
  }

  public PhpLibraryUpdater getLibraryUpdater() {
    return myLibraryUpdater;
  }

  /**
   * Read-only view of the current snapshot; a later update swaps in a new list, so the view keeps
   * showing the roots as they were when it was taken.
   */
  public List<VirtualFile> getRoots() {
    List<VirtualFile> roots = Collections.unmodifiableList(myRoots);
    LOG.trace("myRoots " + roots);
    return roots;
  }

  public void projectOpened() {
    if (myProject.isDefault())  {
      return;
    }

    // Tied to this disposable, so all three subscriptions end when the manager is disposed.
    MessageBusConnection connection = myProject.getMessageBus().connect(this);
    connection.subscribe(AdditionalLibraryRootsListener.TOPIC, this);
    connection.subscribe(WorkspaceModelTopics.CHANGED, new WorkspaceModelChangeListener() {
      @Override
      public void changed(@NotNull VersionedStorageChange event) {
        if (shouldUpdateOnEvent(event)) {
          scheduleLibraryUpdate();
        }
      }
    });
    connection.subscribe(FileTypeIndex.INDEX_CHANGE_TOPIC, new FileTypeIndex.IndexChangeListener() {
      @Override
      public void onChangedForFileType(@NotNull FileType requestedFileType) {
        // PHAR index changes during project initialisation are ignored; the update scheduled after
        // open covers them.
        if (requestedFileType == PharFileType.INSTANCE && myProject.isInitialized()) {
          scheduleLibraryUpdate();
        }
      }
    });

    // The subclass fills a private list first, and it is published under the lock only when
    // complete.
    List<VirtualFile> roots = createInitialEmptyRootList();
    loadInitialRoots(roots);
    synchronized (ROOTS_WRITE_LOCK) {
      myRoots = roots;
    }
    StartupManager.getInstance(myProject).runAfterOpened(() -> {
      LOG.trace("projectOpened()");
      scheduleLibraryUpdate();
    });
  }

  /**
   * Default adds nothing, so roots stay empty until the first scheduled update completes.
   */
  protected void loadInitialRoots(List<VirtualFile> initialRoots) {
  }

  private static boolean shouldUpdateOnEvent(@NotNull VersionedStorageChange event) {
    // Only changes to modules, source roots, content roots or include paths can affect the roots;
    // any other model change is ignored.
    return !event.getChanges(ModuleEntity.class).isEmpty() ||
           !event.getChanges(SourceRootEntity.class).isEmpty() ||
           !event.getChanges(ContentRootEntity.class).isEmpty() ||
           !event.getChanges(PhpIncludePathsEntity.class).isEmpty();
  }

  @Override
  public void libraryRootsChanged(@Nullable @Nls String presentableLibraryName,
                                  @NotNull Collection<? extends VirtualFile> oldRoots,
                                  @NotNull Collection<? extends VirtualFile> newRoots,
                                  @NotNull String libraryNameForDebug) {
    if (myProject.isDefault()) {
      return;
    }
    LOG.trace("library roots changed for " + presentableLibraryName);
    scheduleLibraryUpdate();
  }

  public void scheduleLibraryUpdate() {
    myLibraryUpdater.requestUpdate();
  }

  /**
   * Disposal is checked again after collectRoots, because the project may be disposed while roots
   * are being collected.
   */
  private void updateProjectLibrary() {
    if (myProject.isDisposed()) {
      return;
    }

    LOG.trace("updateProjectLibrary()");

    Collection<VirtualFile> roots = collectRoots();
    if (myProject.isDisposed()) {
      return;
    }

    if (LOG.isTraceEnabled()) {
      StringBuilder stringBuilder = new StringBuilder("Found roots: ");
      for (VirtualFile root : roots) {
        stringBuilder.append(root.getPath()).append('\n');
      }
      LOG.trace(stringBuilder.toString());
    }

    // reset=true discards the current roots, so the result is exactly the collected set.
    applyRootsChange(roots, true, false);
  }

  /**
   * Builds a new sorted list from the retained old roots (unless reset) plus rootsToAdd, and swaps
   * it in only if it differs. Example: myRoots [a, b] with b invalid, reset false, removeInvalid
   * true, rootsToAdd [c] gives [a, c]; this differs from [a, b], so it is published and the
   * platform is notified.
   */
  private void applyRootsChange(@NotNull Collection<? extends VirtualFile> rootsToAdd, boolean reset, boolean removeInvalid) {
    if (LOG.isTraceEnabled()) {
      StringBuilder sb = new StringBuilder("Applying change, reset ").append(reset).
        append(", removeInvalid ").append(removeInvalid).append("\nTo add:\n");
      for (VirtualFile file : rootsToAdd) {
        sb.append(file.getPath()).append('\n');
      }
      LOG.trace(sb.toString());
    }

    if (myProject.isDisposed()) {
      return;
    }

    List<VirtualFile> newRoots = createInitialEmptyRootList();
    Collection<VirtualFile> oldRoots;
    boolean isChanged;
    synchronized (ROOTS_WRITE_LOCK) {
      if (!reset) {
        for (VirtualFile file : myRoots) {
          if (removeInvalid && !file.isValid()) {
            continue;
          }
          LOG.trace("Retained " + file.getPath());
          newRoots.add(file);
        }
      }
      addPatchedRoots(rootsToAdd, newRoots);

      oldRoots = myRoots;
      // An element-wise comparison of two URL-sorted lists, so a mere reordering of the input
      // counts as no change.
      isChanged = !myRoots.equals(newRoots);
      if (isChanged) {
        long timestamp = System.currentTimeMillis();
        long delta = timestamp - myLastRootsChangeTimestampMillis;
        // Changes less than 10 seconds apart are logged with a diff, but they are still applied.
        if (delta < 10000) {
          LOG.warn(
            "Frequent root change. Source " + getClass() + ", delta " + delta + ".\n" + getDescription(myRoots, newRoots));
        }
        myLastRootsChangeTimestampMillis = timestamp;

        myRoots = newRoots;
      }
    }
    LOG.trace("applyRootsChange(); isChanged " + isChanged);
    // Notification happens outside the lock with the captured old list, so listeners never run
    // while the lock is held.
    if (isChanged) {
      notifyPlatformLibraryRootsChanged(newRoots, oldRoots);
    }
  }

  @NotNull
  private static List<VirtualFile> createInitialEmptyRootList() {
    return new SortedList<>(FILE_COMPARATOR);
  }

  protected void notifyPlatformLibraryRootsChanged(@NotNull List<VirtualFile> actualRoots, @NotNull Collection<VirtualFile> oldRoots) {
    // Fires in all cases except headless with synchronous mode enabled.
    if (!ApplicationManager.getApplication().isHeadlessEnvironment() || !myWorkSynchronouslyInHeadlessEnvironment) {
      fireLibraryChanged(myProject, getPresentableLibraryName(), actualRoots, oldRoots);
    }
  }

  @NotNull
  @Nls
  protected abstract String getPresentableLibraryName();

  /**
   * Builds diagnostic text for the frequent-change warning. When the sizes match, it also reports
   * the first differing index and the classes of both files there.
   */
  private static String getDescription(List<? extends VirtualFile> oldRoots, List<? extends VirtualFile> newRoots) {
    String rootList = "Old roots: " + oldRoots + "\nNew Roots: " + newRoots;
    if (oldRoots.size() != newRoots.size()) {
      return rootList;
    }
    for (int i = 0; i < oldRoots.size(); i++) {
      VirtualFile oldFile = oldRoots.get(i);
      VirtualFile newFile = newRoots.get(i);
      if (!oldFile.equals(newFile)) {
        return rootList + ".\n Nonequality index " + i + ". Classes: old " + oldFile.getClass() + ", new " + newFile.getClass();
      }
    }
    return rootList + ". But all files are equal 0_o";
  }

  /**
   * Hook for subclasses to alter roots before they are added; by default all are appended, and the
   * sorted list puts them in URL order.
   */
  protected void addPatchedRoots(@NotNull Collection<? extends VirtualFile> rootsToAdd, @NotNull List<? super VirtualFile> actualRoots) {
    LOG.trace("Added " + rootsToAdd);
    actualRoots.addAll(rootsToAdd);
  }

  public static void fireLibraryChanged(@NotNull Project project,
                                        @NotNull @Nls String presentableLibraryName,
                                        @NotNull Collection<VirtualFile> addedRoots,
                                        @NotNull Collection<VirtualFile> removedRoots) {
    boolean headlessEnvironment = ApplicationManager.getApplication().isHeadlessEnvironment();
    ProjectRootManagerEx projectRootManager = ProjectRootManagerEx.getInstanceEx(project);
    // Firing from inside an ongoing roots event would nest root changes, so it fails fast when the
    // bridge is already firing on the dispatch thread or when headless.
    if (projectRootManager instanceof ProjectRootManagerBridge
        && ((ProjectRootManagerBridge)projectRootManager).isFiringEvent()
        && (headlessEnvironment || ApplicationManager.getApplication().isDispatchThread())
    ) {
      throw new IllegalStateException(
        "ProjectRootManager is already firing event. Don't invoke AdditionalLibraryRootsListener.fireAdditionalLibraryChanged from rootsChanged event.");
    }

    // The full new list is passed as the new roots and the full old list as the old ones, not only
    // the difference.
    Runnable writeAction = () -> WriteAction.run(() -> AdditionalLibraryRootsListener.fireAdditionalLibraryChanged(project, presentableLibraryName, removedRoots, addedRoots,
                                                                                    presentableLibraryName));
    if (headlessEnvironment) {
      writeAction.run();
    }
    else {
      // Outside headless mode the event waits until indexing finishes.
      DumbService.getInstance(project).runWhenSmart(writeAction);
    }
  }

  /**
   * Applies action to the project workspace model inside a write action, recording description
   * with the update.
   */
  public static void modifyWorkspaceModel(@NotNull Project project,
                                          @NonNls @NotNull String description,
                                          Function1<? super MutableEntityStorage, Unit> action) {

    Runnable writeAction = () -> WriteAction.run(() -> {
      WorkspaceModel.getInstance(project).updateProjectModel(description, action);
    });

    // Run right away when the write-intent lock is already held, otherwise schedule it
    Application application = ApplicationManager.getApplication();
    if (application.isWriteIntentLockAcquired()) {
      writeAction.run();
    } else {
      application.invokeLater(writeAction);
    }
  }

  protected void modifyLibraries(@Nullable VirtualFile fileToAdd, boolean removeInvalidFiles) {
    if (myProject.isDisposed()) {
      return;
    }

    // With nothing to add and no cleanup requested, nothing could change, so it returns early.
    if (fileToAdd == null && !removeInvalidFiles) {
      return;
    }

    LOG.trace("Modifying libraries");

    // reset=false keeps the existing roots, so this adds at most one root and optionally prunes
    // invalid ones.
    Collection<VirtualFile> rootsToAdd = (fileToAdd == null ? Collections.emptyList() : Collections.singleton(fileToAdd));
    applyRootsChange(rootsToAdd, false, removeInvalidFiles);
  }

  @NotNull
  @Unmodifiable
  protected abstract Collection<VirtualFile> collectRoots();

  public static void deleteOldStyleLibrary(@NotNull Project project, @NotNull String libraryName) {
    // Runs on the UI thread with the default modality, checking disposal again because the project
    // may be closed before the task runs.
    ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState(), () -> {
      if (project.isDisposed()) {
        return;
      }
      for (Module module : ModuleManager.getInstance(project).getModules()) {
        deleteLibrary(libraryName, module);
      }
    });
  }

  public static void deleteLibrary(@NotNull String libraryName, @NotNull Module module) {
    // A read-only check first avoids taking a write action when no module library has this name.
    if (findLibraryByName(OrderEntryUtil.getModuleLibraries(ModuleRootManager.getInstance(module)), libraryName) == null) {
      return;
    }
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      @Override
      public void run() {
        ModifiableRootModel model = ModuleRootManager.getInstance(module).getModifiableModel();
        LibraryTable.ModifiableModel libraryTableModel = model.getModuleLibraryTable().getModifiableModel();
        // The lookup is repeated on the modifiable model inside the write action; if the library
        // is gone, the model is disposed without committing.
        Library phpLibrary = findLibraryByName(Arrays.asList(libraryTableModel.getLibraries()), libraryName);
        if (phpLibrary == null) {
          model.dispose();
          return;
        }
        libraryTableModel.removeLibrary(phpLibrary);
        // The library table model is committed before the root model that owns it.
        libraryTableModel.commit();
        model.commit();
      }
    });
  }

  @Nullable
  private static Library findLibraryByName(List<? extends Library> libraries, String name) {
    // Returns the first library with this exact name; libraries with a null name never match.
    return ContainerUtil.find(libraries, l -> name.equals(l.getName()));
  }

  @Override
  public void dispose() {
  }
}
