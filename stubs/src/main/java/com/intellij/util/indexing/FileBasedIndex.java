// Stand-in for the platform's FileBasedIndex: runs every registered FileBasedIndexExtension (and the stub indexes) over
// the files of a project's folder and of its library roots outside it when the project is first asked about, keeps the
// results in memory and answers queries. When the project's roots or workspace model change, the library roots are
// looked at again: when they (or the roots excluded from them) changed, their files are indexed anew.
package com.intellij.util.indexing;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.Processor;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class FileBasedIndex {
  private static final FileBasedIndex ourInstance = new FileBasedIndex();

  /** Per project: index name, then file, then the keys and values the file gave. */
  private final Map<Project, Map<ID<?, ?>, Map<VirtualFile, Map<?, ?>>>> myData = new ConcurrentHashMap<>();
  private final Map<Project, Long> myStamps = new ConcurrentHashMap<>();

  public static FileBasedIndex getInstance() {
    return ourInstance;
  }

  /** Decides which files an index reads. */
  @FunctionalInterface
  public interface InputFilter {
    boolean acceptInput(VirtualFile file);
  }

  @FunctionalInterface
  public interface ValueProcessor<V> {
    boolean process(VirtualFile file, V value);
  }

  /** Per project: the library roots outside its folder that are indexed, and the roots excluded from them. */
  private final Map<Project, List<Set<VirtualFile>>> myLibraryRoots = new ConcurrentHashMap<>();
  /** The projects whose roots may have changed since their library roots were indexed. */
  private final Set<Project> myRootsChanged = ConcurrentHashMap.newKeySet();

  /** Indexes the files under the project's folder (once) and its library roots (again when they changed). */
  public synchronized void ensureUpToDate(Project project) {
    Map<ID<?, ?>, Map<VirtualFile, Map<?, ?>>> data = myData.get(project);
    if (data != null) {
      if (myRootsChanged.remove(project)) indexLibraryRoots(project, data);
      return;
    }
    // The files under the project's folder are read only here, once: later edits, new or deleted
    // files are not seen, unlike the platform, which indexes changed files again.
    data = new ConcurrentHashMap<>();
    myData.put(project, data);
    String basePath = project.getBasePath();
    VirtualFile root = basePath == null ? null : LocalFileSystem.getInstance().findFileByPath(basePath);
    if (root != null) indexTree(project, root, data, Set.of());
    myLibraryRoots.put(project, List.of(Set.of(), Set.of()));
    if (!project.isDefault()) {
      com.intellij.util.messages.MessageBusConnection connection = project.getMessageBus().connect();
      connection.subscribe(com.intellij.openapi.roots.ModuleRootListener.TOPIC, new com.intellij.openapi.roots.ModuleRootListener() {
        @Override
        public void rootsChanged(com.intellij.openapi.roots.ModuleRootEvent event) {
          rootsMayHaveChanged(project);
        }
      });
      connection.subscribe(com.intellij.platform.backend.workspace.WorkspaceModelTopics.CHANGED,
                           new com.intellij.platform.backend.workspace.WorkspaceModelChangeListener() {
                             @Override
                             public void changed(com.intellij.platform.workspace.storage.VersionedStorageChange event) {
                               rootsMayHaveChanged(project);
                             }
                           });
      indexLibraryRoots(project, data);
    }
    myStamps.merge(project, 1L, Long::sum);
  }

  /** As on the platform, a change of the project's roots counts as a change of its PSI: what was found under the old roots is dropped. */
  private void rootsMayHaveChanged(Project project) {
    myRootsChanged.add(project);
    com.intellij.psi.util.PsiModificationTracker.getInstance(project).incModificationCount();
  }

  /** Indexes the library roots outside the project's folder anew (but what is excluded from them) when they changed. */
  private void indexLibraryRoots(Project project, Map<ID<?, ?>, Map<VirtualFile, Map<?, ?>>> data) {
    if (!(com.intellij.openapi.roots.ProjectFileIndex.getInstance(project) instanceof com.intellij.openapi.roots.impl.ProjectFileIndexImpl index)) return;
    String basePath = project.getBasePath();
    VirtualFile base = basePath == null ? null : LocalFileSystem.getInstance().findFileByPath(basePath);
    Set<VirtualFile> roots = new LinkedHashSet<>();
    for (VirtualFile root : index.getLibraryRoots()) {
      if (root.isValid() && (base == null || !com.intellij.openapi.vfs.VfsUtilCore.isAncestor(base, root, false))) roots.add(root);
    }
    Set<VirtualFile> excluded = index.getLibraryExcludedRoots();
    List<Set<VirtualFile>> indexed = myLibraryRoots.get(project);
    if (indexed.equals(List.of(roots, excluded))) return;
    for (VirtualFile gone : indexed.get(0)) {
      java.util.function.Predicate<VirtualFile> under = file -> com.intellij.openapi.vfs.VfsUtilCore.isAncestor(gone, file, false);
      for (Map<VirtualFile, Map<?, ?>> maps : data.values()) maps.keySet().removeIf(under);
      StubIndex.getInstance().removeFiles(project, under);
    }
    for (VirtualFile root : roots) indexTree(project, root, data, excluded);
    myLibraryRoots.put(project, List.of(roots, excluded));
    myStamps.merge(project, 1L, Long::sum);
  }

  private void indexTree(Project project, VirtualFile file, Map<ID<?, ?>, Map<VirtualFile, Map<?, ?>>> data, Set<VirtualFile> excluded) {
    if (excluded.contains(file)) return;
    if (file.isDirectory()) {
      VirtualFile[] children = file.getChildren();
      if (children != null) for (VirtualFile child : children) indexTree(project, child, data, excluded);
      return;
    }
    indexFile(project, file, data);
  }

  private void indexFile(Project project, VirtualFile file, Map<ID<?, ?>, Map<VirtualFile, Map<?, ?>>> data) {
    FileContentImpl content = new FileContentImpl(file, project);
    for (FileBasedIndexExtension<?, ?> extension : FileBasedIndexExtension.EXTENSION_POINT_NAME.getExtensionList()) {
      if (!extension.getInputFilter().acceptInput(file)) continue;
      Map<?, ?> map = extension.getIndexer().map(content);
      if (map != null && !map.isEmpty()) {
        data.computeIfAbsent(extension.getName(), id -> new ConcurrentHashMap<>()).put(file, map);
      }
    }
    StubIndex.getInstance().indexFile(project, file, content);
  }

  @SuppressWarnings("unchecked")
  private <K, V> Map<VirtualFile, Map<K, V>> fileMaps(ID<K, V> indexId, Project project) {
    ensureUpToDate(project);
    Map<VirtualFile, Map<?, ?>> maps = myData.get(project).get(indexId);
    return maps == null ? Collections.emptyMap() : (Map<VirtualFile, Map<K, V>>)(Map<?, ?>)maps;
  }

  private Collection<Project> projects(GlobalSearchScope scope) {
    Project project = scope == null ? null : scope.getProject();
    if (project != null) return List.of(project);
    return new ArrayList<>(myData.keySet());
  }

  public <K, V> boolean processValues(ID<K, V> indexId, K dataKey, VirtualFile inFile, ValueProcessor<? super V> processor,
                                      GlobalSearchScope filter) {
    for (Project project : projects(filter)) {
      for (Map.Entry<VirtualFile, Map<K, V>> entry : fileMaps(indexId, project).entrySet()) {
        VirtualFile file = entry.getKey();
        if (inFile != null && !inFile.equals(file)) continue;
        if (filter != null && !filter.contains(file)) continue;
        Map<K, V> map = entry.getValue();
        if (map.containsKey(dataKey) && !processor.process(file, map.get(dataKey))) return false;
      }
    }
    return true;
  }

  @SuppressWarnings("unchecked")
  public <K, V> List<V> getValues(ID<? super K, ? extends V> indexId, K dataKey, GlobalSearchScope filter) {
    List<V> result = new ArrayList<>();
    processValues((ID<K, V>)indexId, dataKey, null, (file, value) -> result.add(value), filter);
    return result;
  }

  public <K, V> Collection<VirtualFile> getContainingFiles(ID<K, V> indexId, K dataKey, GlobalSearchScope filter) {
    Set<VirtualFile> result = new LinkedHashSet<>();
    processValues(indexId, dataKey, null, (file, value) -> result.add(file), filter);
    return result;
  }

  public <K> boolean processAllKeys(ID<K, ?> indexId, Processor<? super K> processor, Project project) {
    for (K key : getAllKeys(indexId, project)) {
      if (!processor.process(key)) return false;
    }
    return true;
  }

  public <K> boolean processAllKeys(ID<K, ?> indexId, Processor<? super K> processor, GlobalSearchScope scope, IdFilter idFilter) {
    for (Project project : projects(scope)) {
      Set<K> keys = new LinkedHashSet<>();
      for (Map.Entry<VirtualFile, ? extends Map<K, ?>> entry : fileMaps((ID<K, Object>)(ID<?, ?>)indexId, project).entrySet()) {
        if (scope != null && !scope.contains(entry.getKey())) continue;
        if (idFilter != null && !idFilter.containsFile(entry.getKey())) continue;
        keys.addAll(entry.getValue().keySet());
      }
      for (K key : keys) {
        if (!processor.process(key)) return false;
      }
    }
    return true;
  }

  @SuppressWarnings("unchecked")
  public <K> Collection<K> getAllKeys(ID<K, ?> indexId, Project project) {
    Set<K> keys = new LinkedHashSet<>();
    for (Map<K, ?> map : fileMaps((ID<K, Object>)(ID<?, ?>)indexId, project).values()) keys.addAll(map.keySet());
    return keys;
  }

  public long getIndexModificationStamp(ID<?, ?> indexId, Project project) {
    ensureUpToDate(project);
    // One stamp for all indexes of the project, moved on each indexing; the platform keeps a stamp
    // per index.
    return myStamps.getOrDefault(project, 0L);
  }
}
