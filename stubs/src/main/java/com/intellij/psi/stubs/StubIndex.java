// Stand-in for the platform's StubIndex: builds each indexed file's stub tree with its language's LanguageStubDefinition,
// has the registered serializers name the keys of each stub, and finds the PSI elements by index and key.
package com.intellij.psi.stubs;

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl.Declaration;
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.IdFilter;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class StubIndex {
  public static final String LANGUAGE_STUB_DEFINITION_EP = "com.intellij.languageStubDefinition";
  private static final StubIndex ourInstance = new StubIndex();

  private record Entry(VirtualFile file, PsiElement psi) {
  }

  /** Per project: index key, then key, then the elements found under it. */
  private final Map<Project, Map<StubIndexKey<?, ?>, Map<Object, List<Entry>>>> myData = new ConcurrentHashMap<>();

  public static StubIndex getInstance() {
    return ourInstance;
  }

  /** The stub definition declared for the language (or a language it is based on), null if none. */
  public static LanguageStubDefinition findStubDefinition(PsiFile file) {
    // each created definition with its own declaration (one that cannot be created is not in the list)
    List<Declaration> declarations = ExtensionsAreaImpl.getDeclarations(LANGUAGE_STUB_DEFINITION_EP);
    List<LanguageStubDefinition> definitions = new ExtensionPointName<LanguageStubDefinition>(LANGUAGE_STUB_DEFINITION_EP).getExtensionList();
    for (com.intellij.lang.Language language = file.getLanguage(); language != null; language = language.getBaseLanguage()) {
      for (int i = 0; i < declarations.size() && i < definitions.size(); i++) {
        if (language.getID().equals(declarations.get(i).get("language"))) return definitions.get(i);
      }
    }
    return null;
  }

  /** Called by the file index for each file it reads. */
  public void indexFile(Project project, VirtualFile file, FileContent content) {
    PsiFile psiFile = content.getPsiFile();
    if (psiFile == null) return;
    LanguageStubDefinition definition = findStubDefinition(psiFile);
    if (definition == null) return;
    StubElement<?> root = definition.getBuilder().buildStubTree(psiFile);
    Map<StubIndexKey<?, ?>, Map<Object, List<Entry>>> data = myData.computeIfAbsent(project, p -> new ConcurrentHashMap<>());
    indexStubs(root, file, data);
  }

  /** Forgets what the files that pass the test gave (their library root left the project). */
  public void removeFiles(Project project, java.util.function.Predicate<VirtualFile> test) {
    Map<StubIndexKey<?, ?>, Map<Object, List<Entry>>> data = myData.get(project);
    if (data == null) return;
    for (Map<Object, List<Entry>> entries : data.values()) {
      for (List<Entry> list : entries.values()) list.removeIf(entry -> test.test(entry.file()));
      entries.values().removeIf(List::isEmpty);
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void indexStubs(StubElement<?> stub, VirtualFile file, Map<StubIndexKey<?, ?>, Map<Object, List<Entry>>> data) {
    ObjectStubSerializer serializer = stub.getElementType() == null ? null
      : StubElementRegistryService.getInstance().getStubSerializer(stub.getElementType());
    if (serializer != null) {
      PsiElement psi = stub.getPsi();
      serializer.indexStub(stub, new IndexSink() {
        @Override
        public <Psi extends PsiElement, K> void occurrence(StubIndexKey<K, Psi> indexKey, K value) {
          // Keeps the PSI element itself with its file, where the platform records file ids and
          // loads the element from the file's stub tree on each query.
          data.computeIfAbsent(indexKey, k -> new ConcurrentHashMap<>())
            .computeIfAbsent(value, v -> Collections.synchronizedList(new ArrayList<>()))
            .add(new Entry(file, psi));
        }
      });
    }
    for (StubElement<?> child : stub.getChildrenStubs()) indexStubs(child, file, data);
  }

  private Map<Object, List<Entry>> entries(StubIndexKey<?, ?> indexKey, Project project) {
    FileBasedIndex.getInstance().ensureUpToDate(project);
    Map<StubIndexKey<?, ?>, Map<Object, List<Entry>>> data = myData.get(project);
    Map<Object, List<Entry>> entries = data == null ? null : data.get(indexKey);
    return entries == null ? Collections.emptyMap() : entries;
  }

  public static <Key, Psi extends PsiElement> Collection<Psi> getElements(StubIndexKey<Key, Psi> indexKey, Key key, Project project,
                                                                         GlobalSearchScope scope, Class<Psi> requiredClass) {
    List<Psi> result = new ArrayList<>();
    getInstance().processElements(indexKey, key, project, scope, null, requiredClass, result::add);
    return result;
  }

  public <Key, Psi extends PsiElement> boolean processElements(StubIndexKey<Key, Psi> indexKey, Key key, Project project,
                                                               GlobalSearchScope scope, Class<Psi> requiredClass,
                                                               Processor<? super Psi> processor) {
    return processElements(indexKey, key, project, scope, null, requiredClass, processor);
  }

  public <Key, Psi extends PsiElement> boolean processElements(StubIndexKey<Key, Psi> indexKey, Key key, Project project,
                                                               GlobalSearchScope scope, IdFilter idFilter, Class<Psi> requiredClass,
                                                               Processor<? super Psi> processor) {
    List<Entry> entries = entries(indexKey, project).get(key);
    if (entries == null) return true;
    for (Entry entry : List.copyOf(entries)) {
      if (scope != null && !scope.contains(entry.file())) continue;
      if (idFilter != null && !idFilter.containsFile(entry.file())) continue;
      if (!requiredClass.isInstance(entry.psi())) continue;
      if (!processor.process(requiredClass.cast(entry.psi()))) return false;
    }
    return true;
  }

  @SuppressWarnings("unchecked")
  public <K> Collection<K> getAllKeys(StubIndexKey<K, ?> indexKey, Project project) {
    return new LinkedHashSet<>((Collection<K>)entries(indexKey, project).keySet());
  }

  public <K> boolean processAllKeys(StubIndexKey<K, ?> indexKey, Project project, Processor<? super K> processor) {
    for (K key : getAllKeys(indexKey, project)) {
      if (!processor.process(key)) return false;
    }
    return true;
  }

  @SuppressWarnings("unchecked")
  public <K> boolean processAllKeys(StubIndexKey<K, ?> indexKey, Processor<? super K> processor, GlobalSearchScope scope, IdFilter idFilter) {
    List<Project> projects = scope.getProject() != null ? List.of(scope.getProject()) : new ArrayList<>(myData.keySet());
    for (Project project : projects) {
      if (!processAllKeys(indexKey, processor, scope, idFilter, project)) return false;
    }
    return true;
  }

  @SuppressWarnings("unchecked")
  private <K> boolean processAllKeys(StubIndexKey<K, ?> indexKey, Processor<? super K> processor, GlobalSearchScope scope, IdFilter idFilter,
                                     Project project) {
    for (Map.Entry<Object, List<Entry>> entry : entries(indexKey, project).entrySet()) {
      boolean inScope = false;
      for (Entry e : List.copyOf(entry.getValue())) {
        if (scope.contains(e.file()) && (idFilter == null || idFilter.containsFile(e.file()))) {
          inScope = true;
          break;
        }
      }
      if (inScope && !processor.process((K)entry.getKey())) return false;
    }
    return true;
  }
}
