/*
 * Shared base for the PHP nodes of the inspection reference graph. addReference records a
 * two-sided edge: an out reference on the user, and, through markInReference and markReferenced,
 * an in reference on the target plus a manager event. Those in references drive wasCalled and the
 * recursion check, which walks callers with an explicit stack. The class also keeps two state
 * flags in the inherited flag word and a lazily created list of PhpDoc references. It hides
 * namespace owners when the results view groups by structure.
 */
package com.jetbrains.php.lang.inspections.reference.elements;

import com.intellij.codeInspection.ex.GlobalInspectionContextImpl;
import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefElementImpl;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.codeInspection.reference.RefManagerImpl;
import com.intellij.codeInspection.reference.WritableRefEntity;
import com.intellij.psi.PsiElement;
import com.intellij.util.Consumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Stack;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.inspections.reference.PhpRefManager;
import com.jetbrains.php.lang.inspections.reference.visitors.PhpExpressionVisitor;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see PhpRefElement
 */
public abstract class PhpRefElementImpl extends RefElementImpl implements PhpRefElement {
  /**
   * Single-bit masks (bits 10 and 11) read and written through the inherited checkFlag and
   * setFlag.
   */
  private static final int IS_FROM_COMMON = 1024;
  private static final int IS_TRAVERSED = 2048;

  /**
   * Stays null until the first addPhpDocReference and is only touched under the object lock.
   */
  private List<RefElement> myPhpDocReferences;

  protected PhpRefElementImpl(@NotNull final String elemName, @NotNull final RefElement owner) {
    super(elemName, owner);
  }

  protected PhpRefElementImpl(@NotNull final String elemName, @NotNull final PhpPsiElement psi, @NotNull final RefManager manager) {
    super(elemName, psi, manager);
  }

  @Override
  public void buildReferences() {
    //Note: outer ref for non-fully resolved references
    final PhpPsiElement phpElement = getPhpElement(PhpPsiElement.class);
    // Elements whose PSI is gone or is not a PhpPsiElement get no outer reference.
    if (phpElement != null) {
      PhpRefUtil.attachRefToOuter(getRefManager(), phpElement, this);
    }
  }

  @Override
  public boolean isSuppressed(String @NotNull ... toolIds) {
    if (isSuppressedByOwners(toolIds)) return true;

    // Besides owner-level suppression, a suppression on the containing PHP file also silences this
    // element.
    final RefElement fileRef = getRefManager().getReference(getContainingFile());
    return (fileRef instanceof PhpRefFileImpl) && fileRef.isSuppressed(toolIds);
  }

  protected boolean isSuppressedByOwners(String @NotNull ... toolId) {
    return super.isSuppressed(toolId);
  }

  public boolean wasNotCalled() {
    // Any in reference counts as a call here, including field reads and writes, not only
    // invocations.
    return getInReferences().isEmpty();
  }

  @Override
  public boolean wasCalled() {
    return !getInReferences().isEmpty();
  }

  public boolean isSuspiciousRecursive() {
    // True when every chain of callers leads back to this element alone. Example: A is referenced
    // only by B and B only by A; the walk from A reaches B, then finds A on the stack and A is the
    // root, giving true. If C, which has no callers, also references A, C fails and the result is
    // false.
    return isCalledOnlyFrom(this, new Stack<>());
  }

  private boolean isCalledOnlyFrom(PhpRefElement refElement, Stack<PhpRefElement> callStack) {
    // Reaching an element that is already on the stack ends the walk: a cycle back to the root
    // passes, and a cycle through any other element fails.
    if (callStack.contains(this)) return refElement == this;
    if (wasNotCalled()) return false;

    // These checks test the root refElement rather than this, so they give the same answer at
    // every depth. A called super method makes the result false. A constructor whose out
    // references are all unreachable makes it true at once, including one with no out references.
    if (refElement instanceof PhpRefMethod refMethod) {
      final boolean superWasCalled = ContainerUtil.exists(refMethod.getSuperMethods(), superMethod -> ((PhpRefElement) superMethod).wasCalled());
      if (superWasCalled) return false;
      if (refMethod.isConstructor()) {
        boolean unreachable = true;
        for (RefElement refOut : refMethod.getOutReferences()) {
          unreachable &= !refOut.isReachable();
        }
        if (unreachable) return true;
      }
    }
    callStack.push(this);
    for (RefElement refCaller : getInReferences()) {
      if (refCaller instanceof PhpRefElementImpl && ((PhpRefElementImpl)refCaller).isCalledOnlyFrom(refElement, callStack)) continue;
      // Popping before each return keeps the stack balanced for the remaining callers one level
      // up; a caller that is not a PhpRefElementImpl fails the check.
      callStack.pop();
      return false;
    }
    callStack.pop();
    return true;
  }

  @Override
  public boolean isTraversed() {
    return checkFlag(IS_TRAVERSED);
  }

  public void setTraversed() {
    setFlag(true, IS_TRAVERSED);
  }

  @Override
  public boolean isFromCommon() {
    return checkFlag(IS_FROM_COMMON);
  }

  public void setFromCommon(boolean fromLibrary) {
    setFlag(fromLibrary, IS_FROM_COMMON);
  }
  
  protected void markReferenced(final RefElementImpl refFrom, final PsiElement psiFrom,
                                final PsiElement psiWhat,
                                final boolean forWriting,
                                final boolean forReading,
                                final PhpPsiElement expressionFrom) {
    addInReference(refFrom);
    getRefManager().fireNodeMarkedReferenced(this, refFrom, isClassInitializer(), forReading, forWriting, expressionFrom);
  }

  public void addReference(@Nullable final RefElement refWhat,
                           @Nullable final PsiElement psiWhat,
                           @Nullable final PsiElement from,
                           final boolean wasUsedForWriting,
                           final boolean wasUsedForReading,
                           @Nullable final PhpPsiElement expression) {
    if (refWhat != null) {
      // Parameters record the write and the read separately, so one read-write use calls
      // paramReferenced twice, first with true and then with false.
      if (refWhat instanceof PhpRefParameter) {
        if (wasUsedForWriting) ((PhpRefParameter)refWhat).paramReferenced(true);
        if (wasUsedForReading) ((PhpRefParameter)refWhat).paramReferenced(false);
      }
      // A null target records nothing; otherwise this out edge is paired with the in edge that
      // markInReference stores on the target.
      addOutReference(refWhat);
      markInReference(refWhat, psiWhat, from, wasUsedForWriting, wasUsedForReading, expression);
    }
  }

  protected void markInReference(@NotNull final RefElement refWhat,
                                 @Nullable final PsiElement psiWhat,
                                 @Nullable final PsiElement from,
                                 final boolean forWriting,
                                 final boolean forReading,
                                 @Nullable final PhpPsiElement expression) {
    // Files get the in reference and a PSI-based event, other PHP elements go through
    // markReferenced, and any other kind of target gets no in reference.
    if (refWhat instanceof PhpRefFileImpl) {
      ((PhpRefFileImpl)refWhat).addInReference(this);
      getRefManager().fireNodeMarkedReferenced(psiWhat, from);
    }
    else if (refWhat instanceof PhpRefElementImpl) {
      ((PhpRefElementImpl)refWhat).markReferenced(this, from, psiWhat, forWriting, forReading, expression);
    }
  }

  public void markOutReference(@NotNull final PhpPsiElement expression) {
    // Anonymous references are reported as both read and written.
    getRefManager().fireAnonymousReferenced(this, isClassInitializer(), true, true, expression);
  }

  protected boolean isClassInitializer() {
    // Default value of the class-initializer flag passed to reference events; subclasses may
    // override it.
    return false;
  }
  
  @Override
  public void referenceRemoved() {
    super.referenceRemoved();
    // An entry point is also dropped from the entry points manager, so a removed node does not
    // stay registered there.
    if (isEntry()) {
      PhpRefManager.getEntryPointsManager(getRefManager()).removeEntryPoint(this);
    }
  }

  /**
   * Empty hook; PhpRefFieldImpl overrides it under the same lock and calls super first.
   */
  protected synchronized void initialize() {
  }

  protected void buildReferencesInside(@NotNull final Consumer<? super PhpPsiElement> referenceBuilder) {
    final PhpPsiElement myElement = getPhpElement();
    // Only scope holders are walked, one direct child at a time; other elements add nothing.
    if (myElement instanceof PhpScopeHolder) { // later on the anonymous ref will come out of this scope
      final PhpExpressionVisitor visitor = new PhpExpressionVisitor(referenceBuilder);
      for (PsiElement child : myElement.getChildren()) {
        child.accept(visitor);
      }
    }
  }

  protected void buildInnerReference(@NotNull final PhpPsiElement innerExpressionOutRef) {
    final PhpScopeHolder myScope = ObjectUtils.tryCast(getPhpElement(), PhpScopeHolder.class);
    if (myScope != null) {
      PhpRefUtil.addReferencesTo(myScope, this, innerExpressionOutRef);
    }
  }

  @Nullable
  protected <T extends PhpPsiElement> T getPhpElement(final Class<T> classToCast) {
    // tryCast yields null when the PSI is gone or is of another type, so callers must handle null.
    return (T)ObjectUtils.tryCast(getPsiElement(), classToCast);
  }

  @Override
  @Nullable
  public WritableRefEntity getOwner() {
    final WritableRefEntity owner = super.getOwner();
    // While structure grouping is on in the results view, a namespace owner is reported as null.
    return (owner instanceof PhpRefNamespace) && isStructureGroupingUsed(getRefManager()) ? null : owner;
  }

  private static boolean isStructureGroupingUsed(@NotNull RefManagerImpl refManager) {
    return ((GlobalInspectionContextImpl)refManager.getContext()).getUIOptions().SHOW_STRUCTURE;
  }

  @Override
  @NotNull
  public synchronized Collection<RefElement> getPhpDocReferences() {
    return ObjectUtils.notNull(myPhpDocReferences, ContainerUtil.emptyList());
  }

  public synchronized void addPhpDocReference(@NotNull PhpRefElement refElement) {
    // The list is created on first use, and duplicates are skipped by a linear contains check.
    myPhpDocReferences = ObjectUtils.chooseNotNull(myPhpDocReferences, new SmartList<>());
    if (!myPhpDocReferences.contains(refElement)) myPhpDocReferences.add(refElement);
  }
}
