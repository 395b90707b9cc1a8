// Stand-in for the platform's RefElementImpl: a graph node for a PSI declaration; keeps its in and out references,
// reachability, entry-point marks and the inspections suppressed on it.
package com.intellij.codeInspection.reference;

import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps a graph node's in and out reference sets, guarded by the node's lock and handed out as
 * copies, and its entry, reachability, initialization and deleted marks as bits of the flag word.
 * initializeIfNeeded sets the initialized mark under the lock, so only the call that sets it runs
 * initialize and the manager's node event. referenceRemoved marks the node deleted and drops it
 * from its owner and its neighbours. Suppression ids, or ALL, are checked on this node first and
 * then up the owner chain.
 */
public abstract class RefElementImpl extends RefEntityImpl implements RefElement {
  private static final int IS_ENTRY_MASK = 1;
  private static final int IS_PERMANENT_ENTRY_MASK = 2;
  private static final int IS_REACHABLE_MASK = 4;
  private static final int IS_INITIALIZED_MASK = 8;
  private static final int IS_DELETED_MASK = 16;

  private final PsiElement myElement;
  private final Set<RefElement> myOutReferences = new LinkedHashSet<>();
  private final Set<RefElement> myInReferences = new LinkedHashSet<>();
  private String[] mySuppressions;

  protected RefElementImpl(String name, RefElement owner) {
    super(name, owner.getRefManager());
    myElement = null;
    if (owner instanceof WritableRefEntity writable) writable.add(this);
  }

  protected RefElementImpl(String name, PsiElement element, RefManager manager) {
    super(name, manager);
    myElement = element;
  }

  protected RefElementImpl(PsiFile file, RefManager manager) {
    this(file.getName(), file, manager);
  }

  @Override
  public PsiElement getPsiElement() {
    return myElement;
  }

  public PsiFile getContainingFile() {
    PsiElement element = getPsiElement();
    return element == null ? null : ReadAction.compute(() -> element.getContainingFile());
  }

  /** The place of the element: its file's URL and, after "#", its offset in the file; null without a file. */
  public String getURL() {
    PsiElement element = getPsiElement();
    if (element == null) return null;
    return ReadAction.compute(() -> {
      PsiFile file = element.getContainingFile();
      return file == null || file.getVirtualFile() == null ? null : file.getVirtualFile().getUrl() + "#" + element.getTextOffset();
    });
  }

  public RefModule getModule() {
    for (RefEntity owner = getOwner(); owner != null; owner = owner.getOwner()) {
      if (owner instanceof RefModule module) return module;
    }
    return null;
  }

  @Override
  public boolean isValid() {
    if (checkFlag(IS_DELETED_MASK)) return false;
    PsiElement element = getPsiElement();
    return element != null && ReadAction.compute(() -> element.isValid());
  }

  @Override
  public SmartPsiElementPointer<?> getPointer() {
    PsiElement element = getPsiElement();
    return element == null ? null : SmartPointerManager.createPointer(element);
  }

  @Override
  public void buildReferences() {
  }

  protected void initialize() {
  }

  @Override
  public boolean isInitialized() {
    return checkFlag(IS_INITIALIZED_MASK);
  }

  public void setInitialized(boolean initialized) {
    setFlag(initialized, IS_INITIALIZED_MASK);
  }

  /** Runs {@link #initialize()} once, on the first call. */
  public void initializeIfNeeded() {
    synchronized (this) {
      if (isInitialized()) return;
      setInitialized(true);
    }
    initialize();
    getRefManager().fireNodeInitialized(this);
  }

  @Override
  public synchronized Collection<RefElement> getOutReferences() {
    return new ArrayList<>(myOutReferences);
  }

  @Override
  public synchronized Collection<RefElement> getInReferences() {
    return new ArrayList<>(myInReferences);
  }

  public synchronized void addOutReference(RefElement refWhat) {
    myOutReferences.add(refWhat);
  }

  public synchronized void addInReference(RefElement refFrom) {
    myInReferences.add(refFrom);
  }

  public synchronized void removeInReference(RefElement refFrom) {
    myInReferences.remove(refFrom);
  }

  public synchronized void removeOutReference(RefElement refWhat) {
    myOutReferences.remove(refWhat);
  }

  /** Called when this element leaves the graph: the elements it refers to and those referring to it forget it. */
  public void referenceRemoved() {
    setFlag(true, IS_DELETED_MASK);
    WritableRefEntity owner = getOwner();
    if (owner != null) owner.removeChild(this);
    for (RefElement refWhat : getOutReferences()) {
      if (refWhat instanceof RefElementImpl impl) impl.removeInReference(this);
    }
    for (RefElement refFrom : getInReferences()) {
      if (refFrom instanceof RefElementImpl impl) impl.removeOutReference(this);
    }
  }

  @Override
  public boolean isReferenced() {
    return !getInReferences().isEmpty();
  }

  @Override
  public boolean isReachable() {
    return checkFlag(IS_REACHABLE_MASK);
  }

  public void setReachable(boolean reachable) {
    setFlag(reachable, IS_REACHABLE_MASK);
  }

  /** An element nothing reachable leads to. */
  public boolean isSuspicious() {
    return !isReachable();
  }

  /** True when some element that refers to this one is itself suspicious. */
  public boolean hasSuspiciousCallers() {
    for (RefElement refCaller : getInReferences()) {
      if (refCaller instanceof RefElementImpl impl && impl.isSuspicious()) return true;
    }
    return false;
  }

  @Override
  public boolean isEntry() {
    return checkFlag(IS_ENTRY_MASK);
  }

  public void setEntry(boolean entry) {
    setFlag(entry, IS_ENTRY_MASK);
  }

  @Override
  public boolean isPermanentEntry() {
    return checkFlag(IS_PERMANENT_ENTRY_MASK);
  }

  public void setPermanentEntry(boolean permanentEntry) {
    setFlag(permanentEntry, IS_PERMANENT_ENTRY_MASK);
  }

  /** Adds the ids of a comma separated list to the inspections suppressed on this element. */
  public synchronized void addSuppression(String text) {
    List<String> ids = new ArrayList<>(mySuppressions == null ? List.of() : Arrays.asList(mySuppressions));
    for (String id : text.split(",")) {
      if (!id.isBlank()) ids.add(id.trim());
    }
    mySuppressions = ids.toArray(String[]::new);
  }

  @Override
  public boolean isSuppressed(String... toolIds) {
    synchronized (this) {
      if (mySuppressions != null) {
        for (String suppression : mySuppressions) {
          if ("ALL".equalsIgnoreCase(suppression)) return true;
          for (String toolId : toolIds) {
            if (suppression.equals(toolId)) return true;
          }
        }
      }
    }
    RefEntity owner = getOwner();
    return owner instanceof RefElementImpl ownerImpl && ownerImpl.isSuppressed(toolIds);
  }
}
