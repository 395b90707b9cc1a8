/*
 * Collects searches for usages, and for derived declarations, that the dead-code analysis asks for
 * during a global inspection run, and runs them in one batch. One instance is kept per inspection
 * context under a user-data key. The enqueue methods only append requests under the instance lock,
 * so they can be called from several threads while the graph is built. processSearchRequests then
 * takes and clears both queues and picks a search scope outside the analysed scope. It runs a
 * references search for each usages request and a subclass index lookup for each derived request,
 * each inside a read action.
 */
package com.jetbrains.php.lang.inspections.reference;

import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClass;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClassMember;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefConstant;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefElement;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefField;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefFunction;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.inspections.reference.util.PhpRefScopeUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The searches for usages outside the analysed scope that the dead-code inspection asks for during a global
 * inspection run. Requests are queued while the graph is walked and run together by {@link #processSearchRequests()}.
 */
public final class PhpGlobalInspectionContext {
  /**
   * User-data key under which the single instance for a GlobalInspectionContext is stored.
   */
  private static final Key<PhpGlobalInspectionContext> KEY = Key.create("PhpGlobalInspectionContext");

  /**
   * Hears of the references found to a declaration; returning false stops the search.
   */
  public interface UsagesProcessor {
    boolean process(@Nullable PsiReference psiReference);

    /**
     * False once the answer is known, so the search need not run.
     */
    boolean isSensibleToProcess();
  }

  /**
   * Pairs a node with the processor that hears of references to its declaration; all five typed
   * usages enqueue methods produce this one record.
   */
  private record UsagesRequest(@NotNull PhpRefElement refElement, @NotNull UsagesProcessor processor) {
  }

  /**
   * Pairs a node with a processor of PSI elements; the derived enqueue methods wrap their typed
   * processors to fit this shape.
   */
  private record DerivedRequest(@NotNull PhpRefElement refElement, @NotNull Processor<? super PhpPsiElement> processor) {
  }

  private final GlobalInspectionContext myContext;
  private final List<UsagesRequest> myUsagesRequests = new ArrayList<>();
  private final List<DerivedRequest> myDerivedRequests = new ArrayList<>();

  private PhpGlobalInspectionContext(@NotNull GlobalInspectionContext context) {
    myContext = context;
  }

  @NotNull
  public static synchronized PhpGlobalInspectionContext getInstance(@NotNull GlobalInspectionContext context) {
    PhpGlobalInspectionContext instance = context.getUserData(KEY);
    if (instance == null) {
      instance = new PhpGlobalInspectionContext(context);
      context.putUserData(KEY, instance);
    }
    return instance;
  }

  public synchronized void enqueueClassUsagesProcessor(@NotNull PhpRefClass refClass, @NotNull UsagesProcessor processor) {
    myUsagesRequests.add(new UsagesRequest(refClass, processor));
  }

  public synchronized void enqueueFieldUsagesProcessor(@NotNull PhpRefField refField, @NotNull UsagesProcessor processor) {
    myUsagesRequests.add(new UsagesRequest(refField, processor));
  }

  public synchronized void enqueueMethodUsagesProcessor(@NotNull PhpRefMethod refMethod, @NotNull UsagesProcessor processor) {
    myUsagesRequests.add(new UsagesRequest(refMethod, processor));
  }

  public synchronized void enqueueFunctionUsagesProcessor(@NotNull PhpRefFunction refFunction, @NotNull UsagesProcessor processor) {
    myUsagesRequests.add(new UsagesRequest(refFunction, processor));
  }

  public synchronized void enqueueConstantUsagesProcessor(@NotNull PhpRefConstant refConstant, @NotNull UsagesProcessor processor) {
    myUsagesRequests.add(new UsagesRequest(refConstant, processor));
  }

  /**
   * The processor hears of each class that extends or implements the given one.
   */
  public synchronized void enqueueDerivedClassesProcessor(@NotNull PhpRefClass refClass, @NotNull Processor<? super PhpClass> processor) {
    // Elements that are not a PhpClass are passed over by returning true, which keeps the walk
    // going instead of stopping it.
    myDerivedRequests.add(new DerivedRequest(refClass, element -> !(element instanceof PhpClass phpClass) || processor.process(phpClass)));
  }

  /**
   * The processor hears of each field of a subclass that declares the given field again.
   */
  public synchronized void enqueueDerivedFieldUsagesProcessor(@NotNull PhpRefField refField, @NotNull Processor<? super PhpClassMember> processor) {
    // Same wrapping as for classes: non-members are skipped with true, members go to the caller's
    // processor.
    myDerivedRequests.add(new DerivedRequest(refField, element -> !(element instanceof PhpClassMember member) || processor.process(member)));
  }

  /**
   * The processor hears of each method of a subclass that overrides the given method.
   */
  public synchronized void enqueueDerivedMethodUsagesProcessor(@NotNull PhpRefMethod refMethod, @NotNull Processor<? super PhpClassMember> processor) {
    myDerivedRequests.add(new DerivedRequest(refMethod, element -> !(element instanceof PhpClassMember member) || processor.process(member)));
  }

  /**
   * Runs the queued searches: references are looked for in the project's PHP files outside the analysed scope.
   */
  public void processSearchRequests() {
    List<UsagesRequest> usagesRequests;
    List<DerivedRequest> derivedRequests;
    // The queues are copied and cleared under the lock, so the searches below run without holding
    // it. Requests enqueued meanwhile stay queued for the next call.
    synchronized (this) {
      usagesRequests = new ArrayList<>(myUsagesRequests);
      derivedRequests = new ArrayList<>(myDerivedRequests);
      myUsagesRequests.clear();
      myDerivedRequests.clear();
    }
    // With nothing queued, no scope is computed and no search runs.
    if (usagesRequests.isEmpty() && derivedRequests.isEmpty()) return;
    var analysisScope = myContext.getRefManager().getScope();
    // With an analysis scope, references are searched only outside it; without one, the project
    // scope is narrowed to the files that can hold references and used instead.
    SearchScope searchScope = analysisScope != null
                              ? PhpRefScopeUtil.getReferencesSearchScopeOutOf(analysisScope)
                              : PhpRefScopeUtil.getReferencesSearchScope(GlobalSearchScope.projectScope(myContext.getProject()));
    for (UsagesRequest request : usagesRequests) {
      // Requests whose processor already knows its answer are skipped, so no search runs for them.
      if (!request.processor().isSensibleToProcess()) continue;
      PsiElement element = request.refElement().getPhpElement();
      if (element != null) {
        // The search runs in a read action, and each found reference goes straight to the
        // request's processor.
        ReadAction.run(() -> ReferencesSearch.search(element, searchScope).forEach(reference -> request.processor().process(reference)));
      }
    }
    for (DerivedRequest request : derivedRequests) {
      ReadAction.run(() -> processDerived(request));
    }
  }

  private void processDerived(@NotNull DerivedRequest request) {
    PhpPsiElement element = request.refElement().getPhpElement();
    // For a class node the class itself is the base. For a member node the base is the class that
    // contains the member. Any other node, or one whose PSI element is null, gives no class, and
    // the request is dropped.
    PhpClass phpClass = element instanceof PhpClass ? (PhpClass)element
                        : request.refElement() instanceof PhpRefClassMember member && member.getPhpElement() != null
                          ? member.getPhpElement().getContainingClass() : null;
    if (phpClass == null) return;
    for (PhpClass subClass : PhpIndex.getInstance(myContext.getProject()).getAllSubclasses(phpClass.getFQN())) {
      // Finds the matching declaration in each subclass. For a class it is the subclass itself.
      // For a field it is an own field of the same name and the same constant-ness, so a class
      // constant matches only constants. Otherwise it is an own method of the same name.
      PhpPsiElement derived = element instanceof PhpClass ? subClass
                              : element instanceof Field field ? subClass.findOwnFieldByName(field.getName(), field.isConstant())
                              : subClass.findOwnMethodByName(((PhpClassMember)element).getName());
      // Subclasses without such a declaration are skipped; a false from the processor stops the
      // walk over the remaining subclasses.
      if (derived != null && !request.processor().process(derived)) return;
    }
  }
}
