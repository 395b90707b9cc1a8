/*
 * Models one PHP class, interface or trait as a node in the inspection reference graph, so that
 * unused declarations can be found. initialize reads the class kind and its own constructor from
 * the PSI. buildReferences then groups classes that share a fully qualified name, adds the class's
 * own methods and fields as children, and links superclasses and subclasses both ways. The static
 * acceptImplicitlyUsagesInfo must run after the graph is built, because it walks those links to
 * spread test marks, core-interface bits, implicit field use and magic-method bits. isReferenced,
 * isSuspicious and hasSuspiciousCallers then read the collected flags and sets.
 */
package com.jetbrains.php.lang.inspections.reference.elements;

import com.google.common.base.Predicates;
import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.codeInspection.reference.RefEntityImpl;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.codeInspection.reference.RefManagerImpl;
import com.intellij.codeInspection.reference.RefModule;
import com.intellij.codeInspection.reference.RefVisitor;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.util.Conditions;
import com.intellij.util.Consumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.SmartHashSet;
import com.intellij.util.containers.Stack;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.deadcode.coreDeclaration.PhpCoreHandler;
import com.jetbrains.php.lang.inspections.deadcode.magicDeclaration.PhpMagicContext;
import com.jetbrains.php.lang.inspections.reference.visitors.PhpRefVisitor;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRefClassImpl extends PhpRefElementImpl implements PhpRefClass {
  /**
   * Class-kind bits kept in the base element's flag word through checkFlag and setFlag; each
   * constant is a distinct single bit.
   */
  private static final int IS_ANONYMOUS_MASK = 0x10000;
  private static final int IS_INTERFACE_MASK = 0x20000;
  private static final int IS_ABSTRACT_MASK = 0x80000;
  private static final int IS_FINAL_MASK = 0x100000;
  private static final int IS_TRAIT_MASK = 0x200000;
  private static final int IS_WITH_IMPLICIT_CONSTRUCTOR = 0x400000;
  private static final int IS_UTILITY = 0x800000;
  private static final int IS_TEST = 0x1000000;
  private static final int IS_IMPLICITLY_USED_CONSTRUCTOR = 0x2000000;
  private static final int IS_WITH_DUPLICATES = 0x4000000;
  private static final int IS_DUPLICATES_INITIATOR = 0x8000000;

  @Nullable
  private final RefModule myRefModule;
  /**
   * Created on the first addSuperClass and reset to null when emptied, so the getters return an
   * empty set rather than null.
   */
  @Nullable
  private Set<PhpRefClass> myBases;
  @Nullable
  private Set<PhpRefClass> mySubClasses;
  /**
   * One set instance is shared by every member of a duplicate group, and it includes the class
   * itself.
   */
  @Nullable
  private Set<PhpRefClass> myDuplicates;
  @Nullable
  private PhpRefMethod myConstructor;
  /**
   * The three masks below only ever gain bits through OR in this class; a query is true when it
   * shares any bit with the stored mask.
   */
  private int myMagicMethodsReferencedFlag;
  private int myCoreMethodsReferencedFlag;
  private int myCoreInterfacesFlag;
  private boolean myWasUsedByConstantsFlag;
  private boolean isRootTestClass;

  public PhpRefClassImpl(PhpClass psi, RefManager manager) {
    super(psi.getName(), psi, manager);
    myRefModule = manager.getRefModule(ModuleUtilCore.findModuleForPsiElement(psi));

    // Concrete classes start with an implicit constructor; setConstructor clears this once
    // initialize finds a constructor declared in the class itself.
    if (!psi.isAbstract() && !psi.isInterface() && !psi.isTrait()) {
      setWithImplicitConstructor(true);
    }
  }

  private synchronized boolean isRootTestClass() {
    return isRootTestClass;
  }

  private synchronized void setRootTestClass(boolean rootTestClass) {
    isRootTestClass = rootTestClass;
  }

  @Override
  public synchronized boolean isCoreInterfacesImplemented(int coreInterfacesHash) {
    // Any overlapping bit is enough, so with a stored mask 0b0101 a query for 0b0110 returns true.
    return (myCoreInterfacesFlag & coreInterfacesHash) > 0;
  }

  @Override
  public synchronized void setCoreInterfacesImplemented(int coreInterfacesHash) {
    myCoreInterfacesFlag |= coreInterfacesHash;
  }

  public synchronized boolean isUsedByConstants() {
    return myWasUsedByConstantsFlag;
  }

  private synchronized void setUsedByConstants() {
    myWasUsedByConstantsFlag = true;
  }

  @Override
  public synchronized boolean isWithDuplicates() {
    return checkFlag(IS_WITH_DUPLICATES);
  }

  private synchronized void setWithDuplicates() {
    setFlag(true, IS_WITH_DUPLICATES);
  }

  private synchronized boolean isDuplicatesInitiator() {
    return checkFlag(IS_DUPLICATES_INITIATOR);
  }

  private synchronized void setDuplicatesInitiator() {
    setFlag(true, IS_DUPLICATES_INITIATOR);
  }

  @Override
  public synchronized boolean isMagicMethodReferenced(int magicMethodHash) {
    return (myMagicMethodsReferencedFlag & magicMethodHash) > 0;
  }

  @Override
  public synchronized void setMagicMethodReferenced(int magicMethodHash) {
    myMagicMethodsReferencedFlag |= magicMethodHash;
  }

  @Override
  public synchronized void setConstructorImplicitlyUsed() {
    setFlag(true, IS_IMPLICITLY_USED_CONSTRUCTOR);
  }

  @Override
  public synchronized boolean isConstructorImplicitlyUsed() {
    return checkFlag(IS_IMPLICITLY_USED_CONSTRUCTOR);
  }

  public synchronized boolean isFieldsImplicitlyUsed() {
    // This flag is kept as a bit inside the core-methods mask, so getCoreMethodsReferencedFlag
    // also reports it.
    return (myCoreMethodsReferencedFlag & 0x200) > 0;
  }

  public synchronized void setFieldsImplicitlyUsed() {
    myCoreMethodsReferencedFlag |= 0x200;
  }

  @Override
  public synchronized int getCoreMethodsReferencedFlag() {
    return myCoreMethodsReferencedFlag;
  }

  @Override
  public synchronized void setCoreMethodReferenced(int coreMethodHash) {
    myCoreMethodsReferencedFlag |= coreMethodHash;
  }

  @Override
  protected synchronized void initialize() {
    final PhpClass phpClass = getPhpElement();
    if (phpClass != null) {
      final Method constructor = phpClass.getConstructor();
      if (constructor != null) {
        final PhpRefMethod refConstructor = (PhpRefMethod)PhpRefUtil.getReferenceEx(constructor, getRefManager());
        // A constructor inherited from a parent has a different PSI parent, so it is not recorded
        // here and the implicit-constructor flag stays set.
        if (refConstructor != null && constructor.getParent() == phpClass) {
          setConstructor(refConstructor);
        }
      }

      setAbstract(phpClass.isAbstract());
      setAnonymous(phpClass.isAnonymous());
      setInterface(phpClass.isInterface());
      setFinal(phpClass.isFinal());
      setTrait(phpClass.isTrait());
      setRootTestClass(PhpUnitUtil.isRootTestClass(phpClass));
    }
  }

  /**
   * Links both directions of the hierarchy edge and records the parent as referenced from this
   * class, so a parent with only subclasses still gains an in-reference.
   */
  private void attachParentClass(@NotNull PhpRefClassImpl refParentClass) {
    addSuperClass(refParentClass);
    refParentClass.addSubClass(this);

    addReference(refParentClass, refParentClass.getPhpElement(), getPhpElement(), false, false, null);
  }

  private void initializeSuperReferences(PhpClass phpClass) {
    // Only supertypes inside the analysis scope that resolve to a class node are linked; others
    // leave no edge.
    StreamEx.of(phpClass.getSupers())
      .filter(getRefManager()::belongsToScope)
      .map(superPhpClass -> PhpRefUtil.getReferenceEx(superPhpClass, getRefManager()))
      .select(PhpRefClassImpl.class)
      .forEach(this::attachParentClass);
  }

  @Nullable
  public RefModule getModule() {
    return myRefModule;
  }

  @Override
  @Nullable
  public PhpClass getPhpElement() {
    return super.getPhpElement(PhpClass.class);
  }

  @NotNull
  @Override
  public String getQualifiedName() {
    final PhpClass phpClass = getPhpElement();
    return phpClass != null ? phpClass.getFQN() : "";
  }

  @Override
  public void buildReferences() {
    PhpClass phpClass = getPhpElement();
    if (phpClass == null) return;

    // Duplicates are found before members are added, so that later steps see the group flags
    // already set. super.buildReferences runs last, after children and hierarchy edges exist.
    addDuplicates(findDuplicates(phpClass));

    initializeMembers(phpClass);
    initializeSuperReferences(phpClass);
    PhpRefUtil.traversePhpUnitDocTagsForReferences(this, phpClass);

    super.buildReferences();
  }

  private void initializeMembers(@NotNull PhpClass phpClass) {
    final Method[] methods = phpClass.getOwnMethods();
    initializeMembers(methods);
    final Field[] fields = phpClass.getOwnFields();
    initializeMembers(fields);

    // A utility class is a concrete class with at least one own member, where every method is
    // static and every field is a constant. For example, a class with a static method and a
    // constant qualifies, but adding one instance field disqualifies it.
    setUtility(isRegular() && isUtilityMembers(methods, fields));
  }

  private void initializeMembers(final PhpClassMember @NotNull [] members) {
    for (PhpClassMember member : members) {
      final RefElement ref = PhpRefUtil.getReferenceEx(member, getRefManager());
      if (ref != null) {
        addChild(ref);
      }
    }
  }

  private boolean isRegular() {
    return !isInterface() && !isAbstract() && !isTrait();
  }

  private static boolean isUtilityMembers(Method @NotNull [] methods, Field @NotNull [] fields) {
    // An empty class is not a utility class, because of the length check.
    return (methods.length > 0 || fields.length > 0) &&
           !ContainerUtil.exists(methods, Conditions.not((element) -> element.isStatic())) &&
           !ContainerUtil.exists(fields, Conditions.not((element) -> element.isConstant()));
  }

  private void addDuplicates(@NotNull Set<PhpRefClass> duplicates) {
    // The emptiness check also keeps the code from adding to the immutable empty set that
    // findDuplicates can return.
    if (!duplicates.isEmpty()) {
      // Only the class that found the group becomes the initiator. acceptImplicitlyUsagesInfo uses
      // that flag so that member duplicates are spread once per group.
      setDuplicatesInitiator();

      duplicates.add(this);

      for (PhpRefClass duplicate : duplicates) {
        if (duplicate instanceof PhpRefClassImpl) {
          ((PhpRefClassImpl)duplicate).setWithDuplicates();
        }
      }

      for (PhpRefClass refClass : duplicates) {
        ((PhpRefClassImpl)refClass).setDuplicates(duplicates);
      }
    }
  }

  @NotNull
  private Set<PhpRefClass> findDuplicates(@NotNull PhpClass phpClass) {
    // A group is formed only once. If A and B share a name and A builds first, A finds {B}, and
    // both get the duplicates flag. When B builds later, the flag check returns an empty set.
    // Aliases never start a group.
    if (!(phpClass instanceof PhpClassAlias) && !isWithDuplicates()) {
      return StreamEx.of(PhpIndex.getInstance(phpClass.getProject()).getAnyByFQN(phpClass.getFQN()))
        .map((duplicate) -> PhpRefUtil.getReferenceEx(duplicate, getRefManager()))
        .select(PhpRefClass.class)
        .filter(Predicates.not(this::equals))
        .filter(Predicates.not(PhpRefClass::isWithDuplicates))
        .toSet();
    }

    return Collections.emptySet();
  }

  /**
   * Passes only entries that are class nodes of this implementation to the consumer.
   */
  private static void addToHierarchyClasses(@NotNull final Set<PhpRefClass> myHierarchyClasses,
                                            @NotNull final Consumer<? super PhpRefClass> consumer) {
    StreamEx.of(myHierarchyClasses)
      .select(PhpRefClassImpl.class)
      .forEach(consumer::consume);
  }

  /**
   * Used when the graph is partial: a runnable test class marks itself and all its subclasses,
   * then, in a second walk, all its superclasses. The isTest check skips classes already marked by
   * another walk.
   */
  private void addPhpUnitInfo() {
    final PhpClass phpClass = getPhpElement();

    if (phpClass != null) {
      if (!isTest() && PhpUnitUtil.isRunnableTestClass(phpClass)) {
        // mark this class and its subclasses
        addPhpUnitRecursively(this, true);

        // mark its superclasses
        addPhpUnitRecursively(this, false);
      }
    }
  }

  /**
   * Used when the graph is full: only root test classes start a walk, and it goes down to
   * subclasses only.
   */
  private void addPhpUnitInfoFromGraph() {
    if (!isTest() && isRootTestClass()) {
      addPhpUnitRecursively(this, true);
    }
  }

  @Override
  public void accept(@NotNull final RefVisitor visitor) {
    if (visitor instanceof PhpRefVisitor) {
      // Visitors for PHP nodes run inside a read action because they may read PSI.
      ReadAction.run(() -> ((PhpRefVisitor)visitor).visitRefClass(this));
    } else {
      super.accept(visitor);
    }
  }

  @Override
  @NotNull
  public synchronized Set<PhpRefClass> getSuperClasses() {
    return ObjectUtils.notNull(myBases, Collections.emptySet());
  }

  @Override
  @NotNull
  public synchronized Set<PhpRefClass> getDuplicates() {
    return ObjectUtils.notNull(myDuplicates, Collections.emptySet());
  }

  private synchronized void setDuplicates(@NotNull Set<PhpRefClass> duplicates) {
    myDuplicates = duplicates;
  }

  private synchronized void addSuperClass(@NotNull PhpRefClass refClass) {
    myBases = ObjectUtils.notNull(myBases, SmartHashSet::new);
    myBases.add(refClass);
  }

  private synchronized void removeSuperClass(@NotNull PhpRefClass superClass) {
    if (myBases != null && myBases.contains(superClass)) {
      myBases.remove(superClass);
      // Resetting to null keeps an emptied set from lingering; getSuperClasses then returns the
      // shared empty set.
      myBases = myBases.isEmpty() ? null : myBases;
    }
  }

  @Override
  @NotNull
  public synchronized Set<PhpRefClass> getSubClasses() {
    return ObjectUtils.notNull(mySubClasses, Collections.emptySet());
  }

  private synchronized void addSubClass(@NotNull PhpRefClass refClass) {
    mySubClasses = ObjectUtils.notNull(mySubClasses, SmartHashSet::new);
    mySubClasses.add(refClass);
  }

  private synchronized void removeSubClass(PhpRefClassImpl refClass) {
    if (mySubClasses != null && mySubClasses.contains(refClass)) {
      mySubClasses.remove(refClass);
      mySubClasses = mySubClasses.isEmpty() ? null : mySubClasses;
    }
  }

  @Override
  @Nullable
  public synchronized PhpRefMethod getConstructor() {
    return myConstructor;
  }

  public synchronized void setConstructor(@NotNull PhpRefMethod refConstructor) {
    myConstructor = refConstructor;
    setWithImplicitConstructor(false);
  }

  @Nullable
  @Override
  public PhpRefMethod getOwnConstructor() {
    // Always null here; the constructor found by initialize is exposed through getConstructor
    // instead.
    return null;
  }

  @Override
  public synchronized boolean hasOnlyStaticMethodsOrConstants() {
    // Stricter than the utility flag: the class must also have no superclass and no subclass.
    return getSubClasses().isEmpty() &&
           getSuperClasses().isEmpty() &&
           (getOwnMethods().findAny().isPresent() || getOwnFields().findAny().isPresent()) &&
           getOwnMethods().allMatch(PhpRefMethod::isStatic) &&
           getOwnFields().allMatch((refField) -> refField.isConstant());
  }

  @NotNull
  public StreamEx<PhpRefMethodImpl> getOwnMethods() {
    return StreamEx.of(getChildren()).select(PhpRefMethodImpl.class);
  }

  @NotNull
  public StreamEx<PhpRefFieldImpl> getOwnFields() {
    return StreamEx.of(getChildren()).select(PhpRefFieldImpl.class);
  }

  @NotNull
  @Override
  public String getExternalName() {
    return getQualifiedName();
  }

  @Override
  public void referenceRemoved() {
    super.referenceRemoved();

    // Removes this class from both sides of every hierarchy edge. The superclass set is copied to
    // an array first, because the loop body removes entries from it.
    PhpRefUtil.runOnCollection((element) -> ((PhpRefClassImpl)element).removeSuperClass(this), getSubClasses());
    PhpRefUtil.runOnCollection((element) -> {
      ((PhpRefClassImpl)element).removeSubClass(this);
      removeSuperClass(element);
    }, getSuperClasses().toArray(PhpRefClass.EMPTY_ARRAY));
  }

  @Override
  public boolean isTest() {
    return checkFlag(IS_TEST);
  }

  private void setTest() {
    setFlag(true, IS_TEST);
  }

  public boolean isUtility() {
    return checkFlag(IS_UTILITY);
  }

  private void setUtility(boolean utility) {
    setFlag(utility, IS_UTILITY);
  }

  @Override
  public boolean isAnonymous() {
    return checkFlag(IS_ANONYMOUS_MASK);
  }

  private void setAnonymous(boolean anonymous) {
    setFlag(anonymous, IS_ANONYMOUS_MASK);
  }

  @Override
  public boolean isInterface() {
    return checkFlag(IS_INTERFACE_MASK);
  }

  private void setInterface(boolean anInterface) {
    setFlag(anInterface, IS_INTERFACE_MASK);
  }

  @Override
  public synchronized boolean isSuspicious() {
    // A utility class with no outgoing references is never suspicious. A class whose constants are
    // used from outside is never suspicious either.
    return !isUsedByConstants() && (!isUtility() || !getOutReferences().isEmpty()) && super.isSuspicious();
  }

  @Override
  public boolean isAbstract() {
    return checkFlag(IS_ABSTRACT_MASK);
  }

  private void setAbstract(boolean anAbstract) {
    setFlag(anAbstract, IS_ABSTRACT_MASK);
  }

  public boolean isFinal() {
    return checkFlag(IS_FINAL_MASK);
  }

  private void setFinal(boolean isFinal) {
    setFlag(isFinal, IS_FINAL_MASK);
  }

  @Override
  public boolean isTrait() {
    return checkFlag(IS_TRAIT_MASK);
  }

  private void setTrait(boolean isTrait) {
    setFlag(isTrait, IS_TRAIT_MASK);
  }

  private synchronized boolean isImplemented() {
    // An interface or abstract class that has any subclass counts as referenced and as having
    // suspicious callers.
    return (isInterface() || isAbstract()) && !getSubClasses().isEmpty();
  }

  @Override
  public boolean isWithImplicitConstructor() {
    return checkFlag(IS_WITH_IMPLICIT_CONSTRUCTOR);
  }

  private void setWithImplicitConstructor(boolean withImplicitConstructor) {
    setFlag(withImplicitConstructor, IS_WITH_IMPLICIT_CONSTRUCTOR);
  }

  @Override
  public synchronized boolean isReferenced() {
    return super.isReferenced() || isImplemented();
  }

  @Override
  public synchronized boolean hasSuspiciousCallers() {
    return hasSuspiciousCallersByClass() || hasSuspiciousCallersInDuplicates();
  }

  @Override
  public synchronized boolean hasSuspiciousCallersByClass() {
    // Operator precedence groups this as (not only-inside and base result) or isImplemented.
    return !isReferencedOnlyFromTheInside() && super.hasSuspiciousCallers() || isImplemented();
  }

  private synchronized boolean hasSuspiciousCallersInDuplicates() {
    for (PhpRefClass duplicate : getDuplicates()) {
      // The class is suspicious if any other non-entry class in its duplicate group is suspicious
      // by its own references.
      if (duplicate != this && !duplicate.isEntry() && duplicate.hasSuspiciousCallersByClass()) {
        return true;
      }
    }
    return false;
  }

  /**
   * True only if there is at least one in-reference, the class has no superclass or subclass, and
   * every in-reference is a member owned by this class. For example, a call from this class's own
   * method gives true, but one reference from a function outside any class returns false at once.
   */
  private synchronized boolean isReferencedOnlyFromTheInside() {
    final Collection<RefElement> inReferences = getInReferences();

    boolean referencedOnlyFromOwnMembers = !inReferences.isEmpty()
      && getSuperClasses().isEmpty()
      && getSubClasses().isEmpty();
    if (referencedOnlyFromOwnMembers) {
      for (RefElement reference : inReferences) {
        if (reference instanceof PhpRefClassMember) {
          referencedOnlyFromOwnMembers &= ((PhpRefClassMember)reference).getOwnerClass() == this;
        } else {
          return false;
        }
      }
    }

    return referencedOnlyFromOwnMembers;
  }

  public void attachFieldsImplicitly() {
    final Set<PhpRefClass> usedClasses = new HashSet<>();
    attachFieldsImplicitlyInternal(usedClasses);
  }

  /**
   * Marks this class and, transitively, all its superclasses. The visited set stops repeated
   * visits when superclass paths meet.
   */
  private void attachFieldsImplicitlyInternal(@NotNull Set<PhpRefClass> usedClasses) {
    if (usedClasses.add(this)) {
      setFieldsImplicitlyUsed();

      addToHierarchyClasses(getSuperClasses(), (element) -> {
        ((PhpRefClassImpl)element).attachFieldsImplicitlyInternal(usedClasses);
      });
    }
  }

  private synchronized int getMagicMethodsHash() {
    return myMagicMethodsReferencedFlag;
  }

  /**
   * The order matters. Utility status is dropped first for classes with subclasses, then constant
   * use from outside is recorded. Utility is dropped again when no utility member is referenced
   * from outside. Magic-method bits are pulled up last.
   */
  public static void acceptImplicitlyUsagesInfo(@NotNull PhpRefClassImpl refClass, boolean isFullGraph, boolean isPhpUnitPassed) {
    if (isPhpUnitPassed) {
      if (isFullGraph) {
        refClass.addPhpUnitInfoFromGraph();
      }
      else {
        refClass.addPhpUnitInfo();
      }
    }

    if (refClass.isFromCommon()) {
      final int coreHash = PhpCoreHandler.getCoreDeclarationHash(refClass);
      // The core hash is applied to this class and to all of its PSI subclasses.
      if (coreHash > 0) {
        addCoreHash(refClass, coreHash, refClass.getRefManager());
      }
    }

    if (refClass.isFieldsImplicitlyUsed()) {
      refClass.attachFieldsImplicitly();
    }

    if (refClass.isDuplicatesInitiator()) {
      propagateDuplicatesToMembers(refClass);
    }

    if (refClass.isUtility() && !refClass.getSubClasses().isEmpty()) {
      refClass.setUtility(false);
    }

    if (refClass.hasReferencedConstants()) {
      refClass.setUsedByConstants();
    }

    // referencedOnlyInside is also true when no member is referenced at all, because allMatch on
    // an empty stream is true. So a utility class whose members are all unused loses the utility
    // mark.
    if (refClass.isUtility() && refClass.hasOnlyUnreferencedUtilityMembers()) {
      refClass.setUtility(false);
    }

    pullMagicMethodsHashUp(refClass);
  }

  private static void propagateDuplicatesToMembers(@NotNull PhpRefClassImpl refClass) {
    Set<PhpRefClass> duplicates = refClass.getDuplicates();

    if (!duplicates.isEmpty()) {
      // Groups the own members of all classes in the group by name. For example, A::foo and B::foo
      // form one list, and each member receives that whole list, itself included.
      Map<String, List<PhpRefClassMemberImpl>> memberDuplicateGroups = StreamEx
        .of(duplicates)
        .select(PhpRefClassImpl.class)
        .flatMap(PhpRefClassImpl::getOwnMembers)
        .select(PhpRefClassMemberImpl.class)
        .groupingBy(RefEntity::getName);

      for (List<PhpRefClassMemberImpl> classMembersGroup : memberDuplicateGroups.values()) {
        for (PhpRefClassMemberImpl member : classMembersGroup) {
          member.addDuplicates(classMembersGroup);
        }
      }

      handleImplicitlyDerivedClassMembers(duplicates);
    }
  }

  private static void handleImplicitlyDerivedClassMembers(@NotNull Set<PhpRefClass> duplicates) {
    // Collects heritable members of the group and all of its transitive supertypes. The key set is
    // copied because the search removes found names, and removing them from a key-set view would
    // remove the map entries.
    Map<String, List<PhpRefClassMember>> duplicateMembers = getHeritableMemberGroupsWithSupers(duplicates);
    Set<String> namesToSearch = new SmartHashSet<>(duplicateMembers.keySet());

    addMemberSuperReferences(duplicateMembers, findNearestDerivedMembers(duplicates, namesToSearch));
  }

  @NotNull
  private static Map<String, List<PhpRefClassMember>> getHeritableMemberGroupsWithSupers(@NotNull Set<PhpRefClass> duplicates) {
    Set<PhpRefClass> usedClasses = new HashSet<>();
    // Starts from the group itself. A supertype reached on the walk that has its own duplicates
    // contributes its whole group.
    Set<PhpRefClass> classesToProcess = new HashSet<>(duplicates);
    Stack<PhpRefClass> refClassesStack = new Stack<>(duplicates);

    while (!refClassesStack.empty()) {
      final PhpRefClass refClass = refClassesStack.pop();

      if (usedClasses.add(refClass)) {
        if (!refClass.isWithDuplicates()) {
          classesToProcess.add(refClass);
        }
        else {
          classesToProcess.addAll(refClass.getDuplicates());
        }

        refClassesStack.addAll(refClass.getSuperClasses());
      }
    }

    return getHeritableMemberGroups(classesToProcess);
  }

  @NotNull
  private static Map<String, List<PhpRefClassMember>> getHeritableMemberGroups(@NotNull final Set<PhpRefClass> classesToProcess) {
    // Final and private members cannot be overridden, so they are left out of the candidate
    // super-members.
    return StreamEx.of(classesToProcess).select(PhpRefClassImpl.class)
      .flatMap((element) -> element.getOwnMembers())
      .filter(Predicates.not((member) -> ((PhpRefClassMember)member).isFinal()))
      .filter(Predicates.not((member) -> ((PhpRefClassMember)member).isPrivate()))
      .groupingBy(RefEntity::getName);
  }

  private static void addMemberSuperReferences(@NotNull Map<String, List<PhpRefClassMember>> memberDuplicateGroups,
                                               @NotNull Set<PhpRefClassMember> derivedMembers) {
    for (PhpRefClassMember member : derivedMembers) {
      // Names come from the keys of this map, so the lookup finds a list. A member is never made
      // its own super.
      final List<PhpRefClassMember> superMembers = memberDuplicateGroups.get(member.getName());

      for (PhpRefClassMember superMember : superMembers) {
        if (superMember == member) continue;

        if (member instanceof PhpRefMethodImpl && superMember instanceof PhpRefMethodImpl) {
          ((PhpRefMethodImpl)member).attachSuperMethod((PhpRefMethodImpl)superMember);
        }
        else if (member instanceof PhpRefFieldImpl && superMember instanceof PhpRefFieldImpl) {
          ((PhpRefFieldImpl)member).attachSuperField(((PhpRefFieldImpl)superMember));
        }
      }
    }
  }

  @NotNull
  private static Set<PhpRefClassMember> findNearestDerivedMembers(@NotNull Set<PhpRefClass> refClassesToSearch,
                                                                  @NotNull Set<String> memberNames) {
    Set<PhpRefClass> usedClasses = new HashSet<>();
    Set<PhpRefClassMember> derivedMembers = new HashSet<>();

    findNearestDerivedMembersInternal(refClassesToSearch, derivedMembers, usedClasses, memberNames);

    return derivedMembers;
  }

  /**
   * Walks subclasses breadth-first and takes, for each name, the first subclasses that redeclare
   * it. For example, if B extends A and redeclares foo, then B::foo is taken and foo is dropped,
   * so C extends B with its own foo is not taken. The loop ends when no names or classes remain.
   */
  private static void findNearestDerivedMembersInternal(@NotNull Set<PhpRefClass> refClassesToSearch,
                                                        @NotNull Set<PhpRefClassMember> derivedMembers,
                                                        @NotNull Set<PhpRefClass> usedClasses,
                                                        @NotNull Set<String> memberNames) {
    Queue<PhpRefClass> classesToProcess = new ArrayDeque<>(refClassesToSearch);

    while (!memberNames.isEmpty() && !classesToProcess.isEmpty()) {
      Set<PhpRefClass> subClasses = classesToProcess.poll().getSubClasses();

      if (subClasses.isEmpty()) {
        continue;
      }

      // A snapshot per parent lets all direct subclasses of one parent match the same name, even
      // after a sibling removed it from the shared set.
      Set<String> currentMemberNames = new SmartHashSet<>(memberNames);

      for (final PhpRefClass subClass : subClasses) {
        if (subClass instanceof PhpRefClassImpl && usedClasses.add(subClass)) {

          for (final PhpRefClassMember member : ((PhpRefClassImpl)subClass).getOwnMembers()) {
            if (currentMemberNames.contains(member.getName()) && derivedMembers.add(member)) {
              memberNames.remove(member.getName());
            }
          }

          // A subclass is queued only the first time it is seen, so a class reached by several
          // paths is scanned once.
          classesToProcess.add(subClass);
        }
      }
    }
  }

  @NotNull
  private StreamEx<PhpRefClassMember> getOwnMembers() {
    return StreamEx.of(getChildren()).select(PhpRefClassMember.class);
  }

  private boolean hasOnlyUnreferencedUtilityMembers() {
    return referencedOnlyInside(true, true);
  }

  private boolean referencedOnlyInside(boolean withMethods, boolean constantsRestriction) {
    // Constant fields, plus all methods when withMethods is set, are kept if they are referenced.
    // Each in-reference is mapped to its owning class when it is a member. The result is true when
    // every such owner is this class.
    return getOwnFields()
      .filter((refField) -> !constantsRestriction || refField.isConstant())
      .select(PhpRefElement.class)
      .append(withMethods ? getOwnMethods() : StreamEx.empty())
      .filter(RefElement::isReferenced)
      .flatMap((member) -> StreamEx.of(member.getInReferences()))
      .map((member) -> member instanceof PhpRefClassMember ? ((PhpRefClassMember)member).getOwnerClass() : member)
      .allMatch(refClass -> refClass == this);
  }

  private boolean hasReferencedConstants() {
    // True when some referenced constant is used from another class or from an element that is not
    // a class member.
    return !referencedOnlyInside(false, true);
  }

  private static void pullMagicMethodsHashUp(@NotNull PhpRefClassImpl refClass) {
    pullMagicMethodsHashUpInternal(refClass, new HashSet<>(), new HashSet<>(), refClass.getMagicMethodsHash());
  }

  private static void pullMagicMethodsHashUpInternal(@NotNull PhpRefClassImpl refClass,
                                                     @NotNull Set<String> usedMagicMethods,
                                                     @NotNull Set<PhpRefClassImpl> usedClasses,
                                                     int magicMethodsHash) {
    // A zero hash does nothing. Otherwise the same hash is carried unchanged up every superclass
    // path.
    if (magicMethodsHash > 0) {
      if (usedClasses.add(refClass)) {
        // Magic methods this class declares and that match the hash are recorded as used, so the
        // same names in superclasses get no bits. For example, if a child defines __get and its
        // hash covers __get, the parent's __get stays unmarked. If the child lacks __get, the
        // parent's __get receives the bit.
        usedMagicMethods.addAll(refClass.getMagicMethods(magicMethodsHash));

        for (PhpRefClass superClass : refClass.getSuperClasses()) {
          // For each superclass, the bits are the OR of (hash AND declaration hash) over its own
          // magic methods not yet marked as used.
          superClass.setMagicMethodReferenced(StreamEx.of(((PhpRefClassImpl)superClass).getOwnMethods()
                                                            .map((method) -> method.getName())
                                                            .filter(PhpLangUtil::isMagicMethod)
                                                            .filter(Predicates.not(usedMagicMethods::contains)))
                                                .map(PhpMagicContext::getMagicDeclarationHash)
                                                .map((hash) -> magicMethodsHash & hash)
                                                .reduce(0, (a, b) -> a | b));

          pullMagicMethodsHashUpInternal(((PhpRefClassImpl)superClass), usedMagicMethods, usedClasses, magicMethodsHash);
        }
      }
    }
  }

  /**
   * Lists the names of own magic methods whose declaration bit is set in the given hash.
   */
  private Set<String> getMagicMethods(int magicMethodsHash) {
    return getOwnMethods()
      .map(RefEntityImpl::getName)
      .filter(PhpLangUtil::isMagicMethod)
      .filter((method) -> PhpMagicContext.isMagicDeclarationReferenced(method, magicMethodsHash))
      .toSet();
  }

  private static void addPhpUnitRecursively(@NotNull PhpRefClassImpl refClass,
                                            boolean isForSubClasses) {
    addPhpUnitRecursivelyInternal(refClass, new HashSet<>(), isForSubClasses);
  }

  private static void addPhpUnitRecursivelyInternal(@NotNull PhpRefClassImpl refClass,
                                                    @NotNull Set<PhpRefClassImpl> usedClasses,
                                                    boolean isForSubClasses) {
    // The visited set guards against cycles; the walk goes in only one direction, chosen by
    // isForSubClasses.
    if (usedClasses.add(refClass)) {
      refClass.setTest();

      addToHierarchyClasses(isForSubClasses ? refClass.getSubClasses() : refClass.getSuperClasses(),
                            (element) -> addPhpUnitRecursivelyInternal(((PhpRefClassImpl)element), usedClasses, isForSubClasses));
    }
  }

  private static void addCoreHash(@NotNull PhpRefClassImpl refClass,
                                  final int coreHash,
                                  @NotNull final RefManagerImpl refManager) {
    refClass.setCoreInterfacesImplemented(coreHash);

    final PhpClass phpClass = refClass.getPhpElement();

    // Subclasses are taken from the PSI hierarchy, not the reference graph, so classes never
    // linked by buildReferences can still receive the bits.
    if (phpClass instanceof PhpClassImpl) {
      StreamEx.of(PhpClassHierarchyUtils.getAllSubclasses(phpClass))
        .map((subClass) -> PhpRefUtil.getReferenceEx(subClass, refManager))
        .select(PhpRefClass.class)
        .forEach((subClass) -> subClass.setCoreInterfacesImplemented(coreHash));
    }
  }

  @Nullable
  public static RefEntity classFromExternalName(RefManagerImpl manager, String name) {
    // Turns a qualified name from getExternalName back into a node, using the first class the
    // index returns for that name.
    return manager.getReference(ContainerUtil.getFirstItem(PhpIndex.getInstance(manager.getProject()).getClassesByFQN(name)));
  }
}
