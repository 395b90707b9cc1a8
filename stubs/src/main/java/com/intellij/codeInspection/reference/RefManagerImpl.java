// Stand-in for the platform's RefManagerImpl: builds and holds the reference graph of one inspection run. Nodes are
// created by the registered language extensions (InspectionExtensionsFactory), kept by PSI element, and the graph
// annotators are told as references are found.
package com.intellij.codeInspection.reference;

import com.intellij.analysis.AnalysisScope;
import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.codeInspection.lang.InspectionExtensionsFactory;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jdom.Element;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Keeps one node per PSI element in an insertion-ordered table. getReference skips elements that
 * are invalid or outside the scope, asks each extension for the element's language in turn, and
 * makes a plain file node for a file no extension handles. The table is checked and filled under
 * the manager's lock, but the factory runs outside it, so on a race the first stored node wins and
 * only the caller that stored it runs initialization. Type lookups and exports go to the
 * extensions in registration order, and removal takes a node's children out before the node
 * itself.
 */
public class RefManagerImpl extends RefManager {
  private final Project myProject;
  private final AnalysisScope myScope;
  private final GlobalInspectionContext myContext;
  private final RefProjectImpl myRefProject;
  private final Map<PsiElement, RefElement> myRefTable = new LinkedHashMap<>();
  private final Map<Key<?>, RefManagerExtension<?>> myExtensions = new LinkedHashMap<>();
  private final List<RefGraphAnnotator> myGraphAnnotators = new CopyOnWriteArrayList<>();
  private volatile boolean myDeclarationsFound;
  private volatile boolean myOfflineView;

  public RefManagerImpl(Project project, AnalysisScope scope, GlobalInspectionContext context) {
    myProject = project;
    myScope = scope;
    myContext = context;
    myRefProject = new RefProjectImpl(this);
    for (InspectionExtensionsFactory factory : InspectionExtensionsFactory.EP_NAME.getExtensionList()) {
      RefManagerExtension<?> extension = factory.createRefManagerExtension(this);
      if (extension != null) myExtensions.put(extension.getID(), extension);
    }
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public AnalysisScope getScope() {
    return myScope;
  }

  @Override
  public GlobalInspectionContext getContext() {
    return myContext;
  }

  @Override
  public RefEntity getRefProject() {
    return myRefProject;
  }

  @Override
  public RefModule getRefModule(Module module) {
    // This stub always returns null, unlike the platform, which gives the module's node in the
    // graph.
    return null;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getExtension(Key<T> key) {
    return (T)myExtensions.get(key);
  }

  public void registerGraphAnnotator(RefGraphAnnotator annotator) {
    if (!myGraphAnnotators.contains(annotator)) myGraphAnnotators.add(annotator);
  }

  public boolean isDeclarationsFound() {
    return myDeclarationsFound;
  }

  public boolean isOfflineView() {
    return myOfflineView;
  }

  public synchronized List<RefElement> getSortedElements() {
    return new ArrayList<>(myRefTable.values());
  }

  @Override
  public void iterate(RefVisitor visitor) {
    for (RefElement refElement : getSortedElements()) {
      refElement.accept(visitor);
    }
  }

  @Override
  public boolean belongsToScope(PsiElement psiElement) {
    return psiElement != null && (myScope == null || ReadAction.compute(() -> myScope.contains(psiElement)));
  }

  @Override
  public RefElement getReference(PsiElement elem) {
    return getReference(elem, false);
  }

  public RefElement getReference(PsiElement elem, boolean ignoreScope) {
    if (elem == null || !ReadAction.compute(() -> elem.isValid())) return null;
    if (!ignoreScope && !belongsToScope(elem)) return null;
    return getFromRefTableOrCache(elem, () -> ReadAction.compute(() -> createRefElement(elem)), RefElementImpl::initializeIfNeeded);
  }

  private RefElementImpl createRefElement(PsiElement elem) {
    for (RefManagerExtension<?> extension : myExtensions.values()) {
      if (extension.getLanguages().contains(elem.getLanguage())) {
        RefElement refElement = extension.createRefElement(elem);
        if (refElement instanceof RefElementImpl impl) return impl;
      }
    }
    return elem instanceof PsiFile file ? new RefFileImpl(file, this) : null;
  }

  public <T extends RefElement> T getFromRefTableOrCache(PsiElement element, Supplier<? extends T> factory) {
    return getFromRefTableOrCache(element, factory, null);
  }

  /** The node kept for the element, or a new one from the factory, kept and then handed to whenCached. */
  @SuppressWarnings("unchecked")
  public <T extends RefElement> T getFromRefTableOrCache(PsiElement element, Supplier<? extends T> factory,
                                                        Consumer<? super T> whenCached) {
    synchronized (this) {
      RefElement existing = myRefTable.get(element);
      if (existing != null) return (T)existing;
    }
    T result = factory.get();
    if (result == null) return null;
    synchronized (this) {
      RefElement existing = myRefTable.putIfAbsent(element, result);
      if (existing != null) return (T)existing;
    }
    if (whenCached != null) whenCached.accept(result);
    return result;
  }

  @Override
  public RefEntity getReference(String type, String fqName) {
    for (RefManagerExtension<?> extension : myExtensions.values()) {
      RefEntity result = extension.getReference(type, fqName);
      if (result != null) return result;
    }
    return null;
  }

  @Override
  public String getType(RefEntity ref) {
    for (RefManagerExtension<?> extension : myExtensions.values()) {
      String type = extension.getType(ref);
      if (type != null) return type;
    }
    return ref instanceof RefFile ? "file" : null;
  }

  @Override
  public RefEntity getRefinedElement(RefEntity ref) {
    return ref;
  }

  @Override
  public Element export(RefEntity entity) {
    Element element = new Element("problem");
    Element entityElement = new Element("entry_point");
    entityElement.setAttribute("TYPE", String.valueOf(getType(entity)));
    entityElement.setAttribute("FQNAME", entity.getExternalName());
    element.addContent(entityElement);
    for (RefManagerExtension<?> extension : myExtensions.values()) {
      extension.export(entity, element);
    }
    return element;
  }

  /** Builds the references of a node and tells the annotators. */
  public void buildReferences(RefElement refElement) {
    if (refElement instanceof RefElementImpl impl) {
      ReadAction.run(impl::buildReferences);
      for (RefGraphAnnotator annotator : myGraphAnnotators) annotator.onReferencesBuild(refElement);
    }
  }

  @Override
  public void removeRefElement(RefElement refElement, List<? super RefElement> deletedRefs) {
    for (RefEntity child : refElement.getChildren()) {
      if (child instanceof RefElement childElement) removeRefElement(childElement, deletedRefs);
    }
    synchronized (this) {
      myRefTable.values().remove(refElement);
    }
    if (refElement instanceof RefElementImpl impl) impl.referenceRemoved();
    deletedRefs.add(refElement);
  }

  public void executeTask(Runnable task) {
    task.run();
  }

  void fireNodeInitialized(RefElement refElement) {
    PsiElement element = refElement.getPsiElement();
    for (RefManagerExtension<?> extension : myExtensions.values()) {
      if (element != null) extension.onEntityInitialized(refElement, element);
    }
    for (RefGraphAnnotator annotator : myGraphAnnotators) annotator.onInitialize(refElement);
  }

  public void fireNodeMarkedReferenced(RefElement refWhat, RefElement refFrom, boolean referencedFromClassInitializer,
                                       boolean forReading, boolean forWriting, PsiElement referenceElement) {
    for (RefGraphAnnotator annotator : myGraphAnnotators) {
      annotator.onMarkReferenced(refWhat, refFrom, referencedFromClassInitializer, forReading, forWriting, referenceElement);
    }
  }

  public void fireNodeMarkedReferenced(PsiElement what, PsiElement from) {
    for (RefGraphAnnotator annotator : myGraphAnnotators) annotator.onMarkReferenced(what, from, false);
  }

  public void fireAnonymousReferenced(RefElement refFrom, boolean referencedFromClassInitializer, boolean forReading,
                                      boolean forWriting, PsiElement referenceElement) {
    for (RefGraphAnnotator annotator : myGraphAnnotators) {
      annotator.onMarkReferenced(null, refFrom, referencedFromClassInitializer, forReading, forWriting, referenceElement);
    }
  }
}
