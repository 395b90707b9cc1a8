/*
 * Places PHP methods after the methods they call, following the configured depth-first or
 * breadth-first order. registerMethod scans each method body for method references resolved within
 * its class. It records caller-to-callee links between PSI elements, and it records as roots the
 * methods that no earlier-registered method calls. Registration only sets myRebuildDependencies;
 * getDependencyRoots and getDependencies convert the PSI links into arrangement entries the next
 * time they are used. addGroupingDependencies then walks from each root and makes each callee
 * depend on the entry placed before it, skipping any link that would form a cycle.
 */
package com.jetbrains.php.arrangement;

import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.arrangement.ArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementSettingsToken;
import com.intellij.psi.codeStyle.arrangement.std.StdArrangementTokens;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.impl.MethodReferenceImpl;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("OverlyCoupledClass")
public final class PhpMethodDependenciesGrouper extends PhpArrangementGrouper {

  /**
   * Maps each caller method to the methods it calls. It keeps insertion order, so callers come out
   * in registration order and callees in the order they were found.
   */
  private final MultiMap<PsiElement, PsiElement> myDependencies    = MultiMap.createLinked();
  /**
   * Methods that no method registered before them calls. A root loses this status when a later
   * root turns out to call it.
   */
  private final Set<PsiElement>                  myDependenciesRoots = new LinkedHashSet<>();

  /**
   * Entry form of myDependencies and myDependenciesRoots, rebuilt from the PSI maps whenever
   * myRebuildDependencies is set.
   */
  private final MultiMap<PhpElementArrangementEntryBase, PhpElementArrangementEntryBase> myDependencyEntries = new MultiMap<>();
  private final List<PhpElementArrangementEntryBase>                   myDependencyEntryRoots = new ArrayList<>();
  private final ArrangementSettingsToken                  myOrderType;
  private       boolean                                       myRebuildDependencies;

  PhpMethodDependenciesGrouper(ArrangementSettingsToken orderType) {
    myOrderType = orderType;
  }

  public void addGroupingDependencies(@NotNull PhpArrangementInfo info) {
    // Any other order token adds no dependencies.
    if (StdArrangementTokens.Order.DEPTH_FIRST.equals(myOrderType)) {
      for (PhpElementArrangementEntryBase root : getDependencyRoots(info)) {
        setupDepthFirstDependency(info, root);
      }
    }
    else if (StdArrangementTokens.Order.BREADTH_FIRST.equals(myOrderType)) {
      for (PhpElementArrangementEntryBase root : getDependencyRoots(info)) {
        setupBreadthFirstDependency(info, root);
      }
    }
  }

  public List<PhpElementArrangementEntryBase> getDependencyRoots(@NotNull PhpArrangementInfo info) {
    // Registrations since the last rebuild leave the entry maps stale, so both accessors check the
    // flag before reading.
    if (myRebuildDependencies) {
      rebuildDependencies(info);
    }
    return myDependencyEntryRoots;
  }

  public Collection<PhpElementArrangementEntryBase> getDependencies(@NotNull PhpArrangementInfo info,
                                                                    @NotNull PhpElementArrangementEntryBase entry) {
    if (myRebuildDependencies) {
      rebuildDependencies(info);
    }
    return myDependencyEntries.get(entry);
  }

  @SuppressWarnings("AssignmentToNull")
  private void rebuildDependencies(@NotNull PhpArrangementInfo info) {
    myDependencyEntries.clear();
    myDependencyEntryRoots.clear();
    for (Map.Entry<PsiElement, Collection<PsiElement>> entry : myDependencies.entrySet()) {
      // A caller with no entry in info is dropped together with its links; callees with no entry
      // are dropped by convertElementsToEntries.
      PhpElementArrangementEntryBase e1 = info.getEntry(entry.getKey());
      if (e1 != null) {
        List<PhpElementArrangementEntryBase> entries = convertElementsToEntries(info, entry.getKey());
        myDependencyEntries.put(e1, entries);
        if (myDependenciesRoots.contains(entry.getKey())) {
          myDependencyEntryRoots.add(e1);
        }
      }
    }
    myRebuildDependencies = false;
  }

  private List<PhpElementArrangementEntryBase> convertElementsToEntries(@NotNull PhpArrangementInfo info, @NotNull PsiElement root) {
    List<PhpElementArrangementEntryBase> entries = new ArrayList<>();
    for (PsiElement e : myDependencies.get(root)) {
      PhpElementArrangementEntryBase entry = info.getEntry(e);
      if (entry != null) {
        entries.add(entry);
      }
    }
    return entries;
  }

  /**
   * Each callee is placed after the whole subtree of the callee before it. If A calls B and C, and
   * B calls D, then B depends on A, D on B, and C on D, which gives the order A, B, D, C. The
   * method returns the last entry placed so the caller can continue the chain from it.
   */
  private PhpElementArrangementEntryBase setupDepthFirstDependency(@NotNull PhpArrangementInfo info,
                                                                   @NotNull PhpElementArrangementEntryBase entry) {
    PhpElementArrangementEntryBase prev = entry;
    for (PhpElementArrangementEntryBase dependency : getDependencies(info, entry)) {
      if (dependency.canUpdateDependence(prev) && !hasCircularDependency(dependency, prev)) {
        dependency.addDependency(prev);
        prev = setupDepthFirstDependency(info, dependency);
      }
    }
    return prev;
  }

  /**
   * A queue handles callers level by level, and prev always holds the last entry linked, so each
   * accepted callee follows it. For the same example, B depends on A, C on B, and then D on C,
   * which gives the order A, B, C, D.
   */
  private void setupBreadthFirstDependency(@NotNull PhpArrangementInfo info, @NotNull PhpElementArrangementEntryBase entry) {
    PhpElementArrangementEntryBase prev = entry;
    Deque<PhpElementArrangementEntryBase> toProcess = new ArrayDeque<>();
    toProcess.add(entry);
    while (!toProcess.isEmpty()) {
      PhpElementArrangementEntryBase current = toProcess.removeFirst();
      Collection<PhpElementArrangementEntryBase> dependencies = getDependencies(info, current);
      for (PhpElementArrangementEntryBase dependency : dependencies) {
        if (dependency.canUpdateDependence(prev) && !hasCircularDependency(dependency, prev)) {
          dependency.addDependency(prev);
          toProcess.addLast(dependency);
          prev = dependency;
        }
      }
    }
  }

  /**
   * Reports whether current can already be reached from prev through recorded dependencies,
   * because making current depend on prev would then close a cycle. A null prev reports no cycle.
   */
  private static boolean hasCircularDependency(@NotNull PhpElementArrangementEntryBase current, @Nullable PhpElementArrangementEntryBase prev) {
    List<? extends ArrangementEntry> dependencies = prev == null ? null : prev.getDependencies();
    if (dependencies != null) {
      for (ArrangementEntry e : dependencies) {
        if (e == current || hasCircularDependency(current, (PhpElementArrangementEntry)e)) {
          return true;
        }
      }
    }

    return false;
  }

  @Override
  public void registerMethod(@NotNull Method method, @NotNull PhpElementArrangementEntryBase entry) {
    processMethodDependencies(method);
  }

  @Override
  public void registerField(@NotNull Field field, @NotNull PhpElementArrangementEntryBase entry) {

  }

  private void processMethodDependencies(@NotNull final Method method) {
    final Project project = method.getProject();
    final PhpClass clazz = method.getContainingClass();
    CharSequence fqn = clazz == null ? null : clazz.getFQN();
    if (fqn == null) {
      return;
    }
    final Set<PsiElement> dependent = new LinkedHashSet<>();
    method.acceptChildren(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        // Resolution needs indexes, so in dumb mode no callees are recorded, but the visitor still
        // goes down into nested elements.
        if (!DumbService.isDumb(project)) {
          Set<PhpNamedElement> elements = ((MethodReferenceImpl)reference).resolveMember(clazz, true);
          // Only resolved methods count, and a method that calls itself is not recorded as its own
          // dependency.
          dependent.addAll(ContainerUtil.filter(elements, element -> element instanceof Method && element != method));
        }
        super.visitPhpMethodReference(reference);
      }
    });

    myRebuildDependencies = true;
    myDependencies.putValues(method, dependent);
    // A method already recorded as someone's callee is not a root. Otherwise it becomes a root,
    // and its callees stop being roots because they will be reached from it.
    if (shouldBeDependenceRoot(method)) {
      myDependenciesRoots.removeAll(dependent);
      myDependenciesRoots.add(method);
    }
  }

  private boolean shouldBeDependenceRoot(@NotNull Method method) {
    // Scans every recorded callee of every registered method.
    for (PsiElement dependence : myDependencies.values()) {
      if (dependence.equals(method)) {
        return false;
      }
    }
    return true;
  }
}
