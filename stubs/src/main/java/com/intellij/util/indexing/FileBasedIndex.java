// Stand-in for the platform's FileBasedIndex: runs every registered FileBasedIndexExtension (and the stub indexes) over
// the files of a project's folder when the project is first asked about, keeps the results in memory and answers queries.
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

  /** Indexes the files under the project's folder (once). */
  public synchronized void ensureUpToDate(Project project) {
    if (myData.containsKey(project)) return;
    Map<ID<?, ?>, Map<VirtualFile, Map<?, ?>>> data = new ConcurrentHashMap<>();
    myData.put(project, data);
    String basePath = project.getBasePath();
    VirtualFile root = basePath == null ? null : LocalFileSystem.getInstance().findFileByPath(basePath);
    if (root != null) indexTree(project, root, data);
    myStamps.merge(project, 1L, Long::sum);
  }

  private void indexTree(Project project, VirtualFile file, Map<ID<?, ?>, Map<VirtualFile, Map<?, ?>>> data) {
    if (file.isDirectory()) {
      VirtualFile[] children = file.getChildren();
      if (children != null) for (VirtualFile child : children) indexTree(project, child, data);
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
    return myStamps.getOrDefault(project, 0L);
  }
}
