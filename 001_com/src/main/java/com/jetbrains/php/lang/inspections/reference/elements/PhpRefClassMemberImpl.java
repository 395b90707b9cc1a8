/*
 * Reference-graph node for a PHP class member that keeps its modifiers as single bits in the
 * inherited flag word and tracks how the member was used. The constructor copies modifiers from
 * the PSI member, and initialize later resolves the owning class's ref. The graph annotator
 * records uses through the static-reference flag and the self/parent usage pair.
 * inferUsagesByInheritance then revisits members used only through self or parent, searching their
 * super members and then marking derived members. hasSuspiciousCallers combines the member's own
 * callers with those of its duplicates and super members.
 */
package com.jetbrains.php.lang.inspections.reference.elements;

import com.google.common.base.Predicates;
import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.codeInspection.reference.RefManagerImpl;
import com.intellij.codeInspection.reference.WritableRefEntity;
import com.intellij.util.Consumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.SmartHashSet;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract public class PhpRefClassMemberImpl extends PhpRefElementImpl implements PhpRefElement, PhpRefClassMember {

  /* read from right to left */

  // 3 bits for access modifiers
  private static final int ACCESS_PRIVATE = 0b00000000010000000000000000000000;
  private static final int ACCESS_PROTECTED = 0b00000000100000000000000000000000;
  private static final int ACCESS_PUBLIC = 0b00000001000000000000000000000000;

  /**
   * Each mask is a distinct single bit, so modifiers combine freely in one int; getAccess and
   * getAbstractness settle combinations by the order of their checks.
   */
  private static final int IS_ABSTRACT_MASK = 0b00000100000000000000000000000000; // 1 bit
  private static final int IS_DYNAMIC_MASK = 0b00001000000000000000000000000000;  // 1 bit
  private static final int IS_STATIC_MASK = 0b00010000000000000000000000000000;  // 1 bit
  private static final int IS_FINAL_MASK = 0b00100000000000000000000000000000;  // 1 bit

  /**
   * Set by setWasUsedByStaticReference, which also records a use outside self/parent.
   */
  private static final int WAS_USED_BY_STATIC_REFERENCE_MASK = 0b01000000000000000000000000000000;

  /**
   * Created lazily by addDuplicate, and null means no duplicates; getDuplicates returns this set
   * itself, not a copy.
   */
  @Nullable private Set<PhpRefClassMember> myDuplicateMembers;

  /**
   * Sticky: once true it is never reset, so a later self/parent-only use cannot make
   * wasUsedInSelfOrParentOnly true again.
   */
  private boolean wasUsedNotInSelfOrParent = false;
  /**
   * Recomputed as the negation of wasUsedNotInSelfOrParent on every setWasUsedBySelfOrParent call;
   * it stays false until the first such call.
   */
  private boolean wasUsedInSelfOrParentOnly = false;

  PhpRefClassMemberImpl(PhpClassMember member, RefManager manager) {
    super(member.getName(), member, manager);

    setModifiers(member);
  }

  @Override
  protected synchronized void initialize() {
    PhpClassMember phpClassMember = getPhpElement();
    assert phpClassMember != null;

    // getOwnerClass, getExternalName and appendDirectSuperMembers all rely on the owner set here
    // from the containing class.
    RefElement phpClass = PhpRefUtil.getReferenceEx(phpClassMember.getContainingClass(), getRefManager());
    setOwner((WritableRefEntity)phpClass);
  }

  @NotNull
  public Collection<? extends PhpRefClassMember> getAllSuperMembers() {
    // Breadth-first walk over getSuperMembers with a visited set, so diamond or cyclic hierarchies
    // visit each member once. The visited set is the result; for example, if C overrides B and B
    // overrides A, C gets {B, A}.
    Queue<PhpRefClassMember> toVisit = new ArrayDeque<>(getSuperMembers());
    Set<PhpRefClassMember> visitedMethods = new HashSet<>();

    // BFS
    while (!toVisit.isEmpty()) {
      PhpRefClassMember currentMethod = toVisit.poll();
      if (visitedMethods.add(currentMethod)) {
        toVisit.addAll(currentMethod.getSuperMembers());
      }
    }

    return visitedMethods;
  }

  @NotNull
  private PhpModifier.Access getAccess() {
    // Public is checked first, so when several access bits are set the first match wins; with no
    // access bit set, the result also defaults to public.
    if (isPublic()) {
      return PhpModifier.Access.PUBLIC;
    }
    if (isProtected()) {
      return PhpModifier.Access.PROTECTED;
    }
    if (isPrivate()) {
      return PhpModifier.Access.PRIVATE;
    }

    return PhpModifier.Access.PUBLIC;
  }

  private PhpModifier.State getState() {
    if (isStatic()) {
      return PhpModifier.State.STATIC;
    }
    return PhpModifier.State.DYNAMIC;
  }

  private PhpModifier.Abstractness getAbstractness() {
    // Abstract takes precedence over final when both bits are set.
    if (isAbstract()) {
      return PhpModifier.Abstractness.ABSTRACT;
    }
    if (isFinal()) {
      return PhpModifier.Abstractness.FINAL;
    }
    return PhpModifier.Abstractness.IMPLEMENTED;
  }

  @NotNull
  @Override
  public String getAccessModifierString() {
    return getAccessModifier().toString();
  }

  @NotNull
  @Override
  public PhpModifier getAccessModifier() {
    return PhpModifier.instance(getAccess(), getAbstractness(), getState());
  }

  @NotNull
  @Override
  public String getQualifiedName() {
    final PhpClassMember phpMember = getPhpElement();
    // Empty string when the PSI element is no longer available.
    return phpMember != null ? phpMember.getFQN() : "";
  }

  // XXX don't call explicitly
  private void setModifiers(@NotNull final PhpClassMember classMember) {
    final PhpModifier modifier = classMember.getModifier();

    setIsStatic(modifier.isStatic());
    setIsPrivate(modifier.isPrivate());
    setIsProtected(modifier.isProtected());
    setIsPublic(modifier.isPublic());
    setIsAbstract(modifier.isAbstract());
    setIsDynamic(modifier.isDynamic());
  }

  @Nullable
  @Override
  public PhpRefClass getOwnerClass() {
    return ObjectUtils.tryCast(getOwner(), PhpRefClass.class);
  }

  @Override
  public boolean isFinal() {
    return checkFlag(IS_FINAL_MASK);
  }

  @Override
  public boolean wasUsedByStaticReference() {
    return checkFlag(WAS_USED_BY_STATIC_REFERENCE_MASK);
  }

  @Override
  public synchronized boolean wasUsedBySelfOrParentOnly() {
    return wasUsedInSelfOrParentOnly;
  }

  @Override
  public boolean isStatic() {
    return checkFlag(IS_STATIC_MASK);
  }

  public boolean isDynamic() {
    return checkFlag(IS_DYNAMIC_MASK);
  }

  public boolean isAbstract() {
    return checkFlag(IS_ABSTRACT_MASK);
  }

  public boolean isPublic() {
    return checkFlag(ACCESS_PUBLIC);
  }

  public boolean isProtected() {
    return checkFlag(ACCESS_PROTECTED);
  }

  @Override
  public boolean isPrivate() {
    return checkFlag(ACCESS_PRIVATE);
  }

  void setIsStatic(boolean value) {
    setFlag(value, IS_STATIC_MASK);
  }

  void setIsFinal(boolean isFinal) {
    setFlag(isFinal, IS_FINAL_MASK);
  }

  private void setIsDynamic(boolean value) {
    setFlag(value, IS_DYNAMIC_MASK);
  }

  private void setIsAbstract(boolean value) {
    setFlag(value, IS_ABSTRACT_MASK);
  }

  private void setIsPublic(boolean value) {
    setFlag(value, ACCESS_PUBLIC);
  }

  private void setIsProtected(boolean value) {
    setFlag(value, ACCESS_PROTECTED);
  }

  private void setIsPrivate(boolean value) {
    setFlag(value, ACCESS_PRIVATE);
  }

  /**
   * Any call, even with false, also counts the member as used outside self/parent.
   */
  public void setWasUsedByStaticReference(boolean wasUsedByStaticReference) {
    setFlag(wasUsedByStaticReference, WAS_USED_BY_STATIC_REFERENCE_MASK);
    setWasUsedBySelfOrParent(false);
  }

  /**
   * Example: true, then true leaves only=true; a later false makes only=false, and another true
   * keeps it false because the outside flag is sticky.
   */
  public synchronized void setWasUsedBySelfOrParent(boolean wasOnlyByInheritors) {
    if (!wasOnlyByInheritors) {
      wasUsedNotInSelfOrParent = true;
    }
    wasUsedInSelfOrParentOnly = !wasUsedNotInSelfOrParent;
  }

  @NotNull
  protected <T extends PhpRefClassMember> Set<T> addRefMemberTo(@NotNull T refMember, @Nullable Set<T> refMembers) {
    // Callers must store the returned set, because a new one is created when refMembers is null.
    Set<T> set = ObjectUtils.notNull(refMembers, SmartHashSet::new);
    //noinspection unchecked
    set.add(refMember);

    return set;
  }

  protected <T extends PhpRefClassMember> void removeRefMemberFrom(@NotNull T refMember, @Nullable Collection<T> refMembers) {
    if (refMembers != null) {
      //noinspection unchecked
      refMembers.remove(refMember);
    }
  }

  @Override
  public void buildReferences() {
  }

  @NotNull
  @Override
  public String getExternalName() {
    PhpRefClass myRefClass = getOwnerClass();
    if (myRefClass != null) {
      // Builds the owner class's external name, a space and the member name; without an owner
      // class the result is empty.
      return myRefClass.getExternalName() + " " + getName();
    }
    return "";
  }

  @Nullable
  @Override
  public PhpClassMember getPhpElement() {
    return getPhpElement(PhpClassMember.class);
  }

  @Nullable
  public static PhpClass classFromClassMemberExternalName(@NotNull RefManagerImpl manager, @NotNull List<String> qualifiedPath) {
    // Only a path of exactly two entries is resolved, with its first entry looked up as a class
    // FQN; the first matching class is returned, or null if none is found.
    if (qualifiedPath.size() == 2) {
      return ContainerUtil.getFirstItem(PhpIndex.getInstance(manager.getProject()).getClassesByFQN(qualifiedPath.get(0)));
    }

    return null;
  }

  /**
   * Appends to the {@code appender} the references of members defined in direct super classes
   * that are instances of {@code memberClass}.
   */
  @SuppressWarnings("unchecked")
  protected <T extends PhpRefClassMemberImpl> void appendDirectSuperMembers(@NotNull Class<T> memberClass, @NotNull Consumer<? super T> appender) {
    PhpClassMember member = getPhpElement();
    PhpRefClass ownerClass = getOwnerClass();
    PhpClass phpClass = ownerClass != null ? ownerClass.getPhpElement() : null;
    if (member == null || phpClass == null) {
      return;
    }

    PhpClassHierarchyUtils.processSuperMembers(member, (baseMember, subClass, baseClass) -> {
      // Only base members reached from this member's own class are taken, which keeps the result
      // to direct supers; bases reached through another subclass are skipped.
      if (subClass == phpClass) {
        T superRefMember = (T)ObjectUtils.tryCast(PhpRefUtil.getReferenceEx(baseMember, getRefManager()), memberClass);
        if (superRefMember != null) {
          appender.consume(superRefMember);
          return true;
        }
      }
      return false;
    });
  }

  /**
   * Example: A::m is called from outside, and B::m overrides it but is used only via self/parent.
   * B's search finds A::m, and then every member derived from A::m, B::m included, is marked as
   * used outside.
   */
  public static void inferUsagesByInheritance(@NotNull PhpRefClassMember member) {
    PhpRefClassMemberImpl classMember = ObjectUtils.tryCast(member, PhpRefClassMemberImpl.class);
    if (classMember != null && classMember.wasUsedInSelfOrParentOnly) {
      PhpRefClassMemberImpl superMember = classMember.fetchSuperWithDefaultUsages();
      if (superMember != null) {
        superMember.subsCanBeImplicitlyUsed();
      }
    }
  }

  @Nullable
  private PhpRefClassMemberImpl fetchSuperWithDefaultUsages() {
    return fetchSuperWithDefaultUsagesInternal(new HashSet<>());
  }

  @Nullable
  private PhpRefClassMemberImpl fetchSuperWithDefaultUsagesInternal(@NotNull Set<PhpRefClassMember> usedMembers) {
    // The visited set stops cycles. The search is depth-first in getSuperMembers order and returns
    // the first super member with an outside use. Each super member is cast to
    // PhpRefClassMemberImpl, so all must be of that type.
    if (usedMembers.add(this)) {
      for (PhpRefClassMember superMember : getSuperMembers()) {
        PhpRefClassMemberImpl superMemberImpl = (PhpRefClassMemberImpl)superMember;
        if (superMemberImpl.wasUsedNotInSelfOrParent) {
          return superMemberImpl;
        }
        PhpRefClassMemberImpl classMember = superMemberImpl.fetchSuperWithDefaultUsagesInternal(usedMembers);
        if (classMember != null) {
          return classMember;
        }
      }
    }

    return null;
  }

  private void subsCanBeImplicitlyUsed() {
    subsCanBeImplicitlyUsedInternal(new HashSet<>());
  }

  private void subsCanBeImplicitlyUsedInternal(@NotNull Set<PhpRefClassMember> usedMembers) {
    // Marks every transitively derived member as used outside self/parent; the starting super
    // member itself is left unchanged.
    if (usedMembers.add(this)) {
      for (PhpRefClassMember member : getDerivedMembers()) {
        PhpRefClassMemberImpl memberImpl = ObjectUtils.tryCast(member, PhpRefClassMemberImpl.class);
        if (memberImpl != null) {
          memberImpl.setWasUsedBySelfOrParent(false);
          memberImpl.subsCanBeImplicitlyUsedInternal(usedMembers);
        }
      }
    }
  }

  public synchronized void addDuplicate(@NotNull PhpRefClassMember refDuplicateMember) {
    myDuplicateMembers = addRefMemberTo(refDuplicateMember, myDuplicateMembers);
  }

  public void addDuplicates(@NotNull Collection<? extends PhpRefClassMember> members) {
    for (PhpRefClassMember member : members) {
      // Skips this member, so it never lists itself as a duplicate.
      if (member != this) {
        addDuplicate(member);
      }
    }
  }

  @Override
  @NotNull
  public synchronized Collection<PhpRefClassMember> getDuplicates() {
    return ObjectUtils.notNull(myDuplicateMembers, Collections.emptySet());
  }

  public boolean hasDuplicatesByClass() {
    final PhpRefClass ownerClass = getOwnerClass();
    return ownerClass != null && !ownerClass.getDuplicates().isEmpty();
  }

  @Override
  public boolean hasSuspiciousCallers() {
    // The third case applies only when the owner class has duplicates but this member has none. It
    // then checks every direct and indirect super member that is not an entry point.
    return hasSuspiciousCallersByMember() || hasSuspiciousDuplicate()
           || (hasDuplicatesByClass() && getDuplicates().isEmpty() && hasSuspiciousCallersBySuperMembers());
  }

  private boolean hasSuspiciousCallersByMember() {
    // Uses the inherited check rather than this override, so checking duplicates or super members
    // does not recurse into their own duplicate and super-member checks.
    return super.hasSuspiciousCallers();
  }

  @SuppressWarnings("unchecked")
  private boolean hasSuspiciousCallersBySuperMembers() {
    return StreamEx.of(getAllSuperMembers())
      .select(PhpRefClassMemberImpl.class)
      .filter(Predicates.not(RefElement::isEntry))
      .anyMatch(PhpRefClassMemberImpl::hasSuspiciousCallersByMember);
  }

  private boolean hasSuspiciousDuplicate() {
    for (PhpRefClassMember duplicate : getDuplicates()) {
      if (duplicate instanceof PhpRefClassMemberImpl && duplicate != this && !duplicate.isEntry() &&
          ((PhpRefClassMemberImpl)duplicate).hasSuspiciousCallersByMember()) {
        return true;
      }
    }

    return false;
  }

}
