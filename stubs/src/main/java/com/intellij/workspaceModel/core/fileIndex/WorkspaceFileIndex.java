// Stand-in for the platform's WorkspaceFileIndex: the file sets the registered contributors make of the project's
// workspace-model entities (computed from the current snapshot when asked), and which set a file belongs to.
package com.intellij.workspaceModel.core.fileIndex;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.backend.workspace.VirtualFileUrls;
import com.intellij.platform.backend.workspace.WorkspaceModel;
import com.intellij.platform.workspace.storage.EntityStorage;
import com.intellij.platform.workspace.storage.WorkspaceEntity;
import com.intellij.platform.workspace.storage.url.VirtualFileUrl;

import java.util.ArrayList;
import java.util.List;

@Service(Service.Level.PROJECT)
public final class WorkspaceFileIndex {
  private final Project myProject;

  public WorkspaceFileIndex(Project project) {
    myProject = project;
  }

  public static WorkspaceFileIndex getInstance(Project project) {
    return project.getService(WorkspaceFileIndex.class);
  }

  private record FileSet(VirtualFile root, WorkspaceFileKind kind, WorkspaceEntity entity, WorkspaceFileSetData data)
    implements WorkspaceFileSetWithCustomData<WorkspaceFileSetData> {
    @Override
    public VirtualFile getRoot() {
      return root;
    }

    @Override
    public WorkspaceFileKind getKind() {
      return kind;
    }

    @Override
    public WorkspaceFileSetData getData() {
      return data;
    }
  }

  /** A root excluded from the entity's sets (of one kind, or of all when the kind is null). */
  private record Excluded(VirtualFile root, WorkspaceFileKind kind, WorkspaceEntity entity) {
  }

  private final class Collector implements WorkspaceFileSetRegistrar {
    final List<FileSet> sets = new ArrayList<>();
    final List<Excluded> excluded = new ArrayList<>();

    @Override
    public void registerFileSet(VirtualFileUrl root, WorkspaceFileKind kind, WorkspaceEntity entity, WorkspaceFileSetData customData) {
      registerFileSet(VirtualFileUrls.getVirtualFile(root), kind, entity, customData);
    }

    @Override
    public void registerFileSet(VirtualFile root, WorkspaceFileKind kind, WorkspaceEntity entity, WorkspaceFileSetData customData) {
      if (root != null) sets.add(new FileSet(root, kind, entity, customData));
    }

    @Override
    public void registerExcludedRoot(VirtualFileUrl excludedRoot, WorkspaceEntity entity) {
      registerExcludedRoot(excludedRoot, null, entity);
    }

    @Override
    public void registerExcludedRoot(VirtualFileUrl excludedRoot, WorkspaceFileKind excludedFrom, WorkspaceEntity entity) {
      VirtualFile file = VirtualFileUrls.getVirtualFile(excludedRoot);
      if (file != null) excluded.add(new Excluded(file, excludedFrom, entity));
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private Collector collect() {
    Collector collector = new Collector();
    WorkspaceModel model = WorkspaceModel.getInstance(myProject);
    if (model == null) return collector;
    EntityStorage storage = model.getCurrentSnapshot();
    for (WorkspaceFileIndexContributor contributor : WorkspaceFileIndexContributor.EP_NAME.getExtensionList()) {
      storage.entities(contributor.getEntityClass()).iterator()
        .forEachRemaining(entity -> contributor.registerFileSets((WorkspaceEntity)entity, collector, storage));
    }
    return collector;
  }

  /** The roots of the registered sets of the kinds. */
  public List<VirtualFile> getRoots(java.util.Set<WorkspaceFileKind> kinds) {
    List<VirtualFile> roots = new ArrayList<>();
    for (FileSet set : collect().sets) {
      if (kinds.contains(set.kind) && !roots.contains(set.root)) roots.add(set.root);
    }
    return roots;
  }

  /** The roots excluded from the registered sets of the kinds (or from all of an entity's sets). */
  public List<VirtualFile> getExcludedRoots(java.util.Set<WorkspaceFileKind> kinds) {
    List<VirtualFile> roots = new ArrayList<>();
    for (Excluded excluded : collect().excluded) {
      if ((excluded.kind == null || kinds.contains(excluded.kind)) && !roots.contains(excluded.root)) roots.add(excluded.root);
    }
    return roots;
  }

  /**
   * The set of the given kinds whose root holds the file and whose data is of the class (the innermost such set), or
   * null; with honorExclusion, a file under a root its entity excludes is in none of that entity's sets.
   */
  @SuppressWarnings("unchecked")
  public <D extends WorkspaceFileSetData> WorkspaceFileSetWithCustomData<D> findFileSetWithCustomData(
    VirtualFile file, boolean honorExclusion, boolean includeContentSets, boolean includeContentNonIndexableSets,
    boolean includeExternalSets, boolean includeExternalSourceSets, boolean includeCustomKindSets, Class<D> customDataClass) {
    Collector collector = collect();
    FileSet best = null;
    for (FileSet set : collector.sets) {
      boolean kindIncluded = switch (set.kind) {
        case CONTENT, TEST_CONTENT -> includeContentSets;
        case CONTENT_NON_INDEXABLE -> includeContentNonIndexableSets;
        case EXTERNAL -> includeExternalSets;
        case EXTERNAL_SOURCE -> includeExternalSourceSets;
        case CUSTOM -> includeCustomKindSets;
      };
      if (!kindIncluded || !customDataClass.isInstance(set.data) || !VfsUtilCore.isAncestor(set.root, file, false)) continue;
      if (honorExclusion && isExcluded(collector, set, file)) continue;
      if (best == null || VfsUtilCore.isAncestor(best.root, set.root, true)) best = set;
    }
    return (WorkspaceFileSetWithCustomData<D>)(WorkspaceFileSetWithCustomData<?>)best;
  }

  /**
   * The set of the given kinds the file is in (the innermost), or null. Besides the contributors' sets, the project's
   * content roots are content sets.
   */
  public WorkspaceFileSetWithCustomData<WorkspaceFileSetData> findFileSet(
    VirtualFile file, boolean honorExclusion, boolean includeContentSets, boolean includeContentNonIndexableSets,
    boolean includeExternalSets, boolean includeExternalSourceSets, boolean includeCustomKindSets) {
    WorkspaceFileSetWithCustomData<WorkspaceFileSetData> found =
      findFileSetWithCustomData(file, honorExclusion, includeContentSets, includeContentNonIndexableSets, includeExternalSets,
                                includeExternalSourceSets, includeCustomKindSets, WorkspaceFileSetData.class);
    if (found != null || !includeContentSets) return found;
    com.intellij.openapi.roots.ProjectFileIndex fileIndex = com.intellij.openapi.roots.ProjectFileIndex.getInstance(myProject);
    if (!fileIndex.isInContent(file)) return null;
    VirtualFile contentRoot = fileIndex.getContentRootForFile(file);
    return contentRoot == null ? null : new FileSet(contentRoot, WorkspaceFileKind.CONTENT, null, new WorkspaceFileSetData() {
    });
  }

  private static boolean isExcluded(Collector collector, FileSet set, VirtualFile file) {
    for (Excluded excluded : collector.excluded) {
      if (excluded.entity == set.entity && (excluded.kind == null || excluded.kind == set.kind) &&
          VfsUtilCore.isAncestor(excluded.root, file, false)) {
        return true;
      }
    }
    return false;
  }
}
