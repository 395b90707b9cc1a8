package com.jetbrains.php;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.*;

/**
 * Walks of a class hierarchy: the supers of a class (its superclass chain, interfaces, traits and
 * mixins), the members a member overrides or is overridden by, and the subclasses (found through
 * the index). Each walk stops when its processor returns false and then returns false itself.
 */
public final class PhpClassHierarchyUtils {
  /** Takes a member of a class: the member, the class it was found from, and the class that declares it. */
  public interface TypedHierarchyMemberProcessor<T extends PhpClassMember> {
    /**
     * In walks over a class and its supers, baseClass declares the member. In walks over
     * subclasses, subClass declares the member and baseClass is the class the walk started from.
     * Returning false stops the walk.
     */
    boolean process(T member, @NotNull PhpClass subClass, @NotNull PhpClass baseClass);
  }

  public interface HierarchyMethodProcessor extends TypedHierarchyMemberProcessor<Method> {
  }

  public interface HierarchyFieldProcessor extends TypedHierarchyMemberProcessor<Field> {
  }

  public interface HierarchyClassMemberProcessor extends TypedHierarchyMemberProcessor<PhpClassMember> {
  }

  /** Adds the classes a walk of a class hierarchy goes on to from a class. */
  public interface NextElementsAppender {
    void appendNextElements(@NotNull PhpClass phpClass, @NotNull Collection<PhpClass> next);
  }

  /**
   * Goes on to every class declared under the superclass's name (several when the name is ambiguous), then the
   * interfaces, the traits and the mixins of the class.
   */
  public static final NextElementsAppender SUPER_APPENDER_AMBIGUITY_WITH_MIXINS = (phpClass, next) -> {
    // Takes every class indexed under the extends name, whereas walk takes only the first. A name
    // declared in several files therefore fans out to all of them.
    next.addAll(classesNamedInExtends(phpClass));
    Collections.addAll(next, phpClass.getImplementedInterfaces());
    Collections.addAll(next, phpClass.getTraits());
    Collections.addAll(next, phpClass.getMixins());
  };

  /** Every class declared under the name the class's extends clause gives (several when the name is ambiguous). */
  private static @NotNull Collection<PhpClass> classesNamedInExtends(@NotNull PhpClass phpClass) {
    String superFqn = phpClass.getSuperFQN();
    // No extends clause gives an empty list rather than null, so callers can add the result
    // without a check.
    return superFqn == null ? Collections.emptyList() : PhpIndex.getInstance(phpClass.getProject()).getClassesByFQN(superFqn);
  }

  /** Stops at the first member: a walk with it tells whether there is any. */
  public static final HierarchyClassMemberProcessor FALSE_PROCESSOR = (member, subClass, baseClass) -> false;

  private PhpClassHierarchyUtils() {
  }

  public static boolean classesEqual(@Nullable PhpClass a, @Nullable PhpClass b) {
    // Two nulls are equal, and one null never equals a class. Otherwise two classes are equal when
    // they are the same instance or have FQNs equal under PhpLangUtil.equalsClassNames, so two
    // declarations of one name count as the same class.
    if (a == null || b == null) return a == b;
    return a == b || PhpLangUtil.equalsClassNames(a.getFQN(), b.getFQN());
  }

  /** The superclass, the interfaces and the traits of a class. */
  public static @NotNull Collection<PhpClass> getImmediateParents(@NotNull PhpClass phpClass) {
    // The LinkedHashSet keeps the order superclass, interfaces, traits, and keeps a class listed
    // twice only once.
    Set<PhpClass> result = new LinkedHashSet<>();
    ContainerUtil.addIfNotNull(result, phpClass.getSuperClass());
    Collections.addAll(result, phpClass.getImplementedInterfaces());
    Collections.addAll(result, phpClass.getTraits());
    return result;
  }

  /** The superclass chain, nearest first. */
  public static @NotNull List<PhpClass> getSuperClasses(@NotNull PhpClass phpClass) {
    List<PhpClass> result = new ArrayList<>();
    // Follows only the extends chain, with no interfaces, traits or mixins, and leaves out the
    // class itself.
    processSuperClasses(phpClass, false, false, c -> result.add(c));
    return result;
  }

  private static boolean walk(@NotNull PhpClass phpClass, boolean includeSelf, boolean classes, boolean interfaces, boolean traits,
                              boolean mixins, @NotNull Processor<? super PhpClass> processor, @NotNull Set<String> visited) {
    // Keyed by the FQN lowercased under Locale.ROOT, since PHP class names ignore case. This ends
    // cycles such as A extends B extends A, and a class reached on two paths is visited once. A
    // class already seen counts as done, so the walk goes on.
    if (!visited.add(phpClass.getFQN().toLowerCase(Locale.ROOT))) return true;
    // Supers below are always walked with includeSelf true, so only the starting class can be left
    // out.
    if (includeSelf && !processor.process(phpClass)) return false;
    List<PhpClass> next = new ArrayList<>();
    // the class named in the extends clause, through the index (PhpClassImpl.getSuperClass asks getSuperClasses, which walks here)
    if (classes) ContainerUtil.addIfNotNull(next, ContainerUtil.getFirstItem(classesNamedInExtends(phpClass)));
    if (interfaces) Collections.addAll(next, phpClass.getImplementedInterfaces());
    if (traits) Collections.addAll(next, phpClass.getTraits());
    if (mixins) Collections.addAll(next, phpClass.getMixins());
    // Depth-first: the whole superclass branch, with its interfaces, comes before the class's own
    // interfaces.
    for (PhpClass c : next) {
      // A false anywhere down a branch ends the whole walk.
      if (!walk(c, true, classes, interfaces, traits, mixins, processor, visited)) return false;
    }
    return true;
  }

  /** Every super of the class (classes, interfaces, traits; mixins when asked), each once. */
  public static boolean processSupers(@NotNull PhpClass phpClass, boolean includeSelf, boolean includeMixins,
                                      @NotNull Processor<? super PhpClass> processor) {
    return walk(phpClass, includeSelf, true, true, true, includeMixins, processor, new HashSet<>());
  }

  public static boolean processSuperWithoutMixins(@NotNull PhpClass phpClass, boolean includeSelf, boolean includeTraits,
                                                  @NotNull Processor<? super PhpClass> processor) {
    return walk(phpClass, includeSelf, true, true, includeTraits, false, processor, new HashSet<>());
  }

  public static boolean processSuperClasses(@NotNull PhpClass phpClass, boolean includeSelf, boolean includeMixins,
                                            @NotNull Processor<? super PhpClass> processor) {
    return walk(phpClass, includeSelf, true, false, false, includeMixins, processor, new HashSet<>());
  }

  /** The interfaces a class implements, also through its superclasses and other interfaces. */
  public static boolean processSuperInterfaces(@NotNull PhpClass phpClass, boolean includeSelf, boolean includeClasses,
                                               @NotNull Processor<? super PhpClass> processor) {
    // Every super is walked, but only interfaces reach the processor, plus the class itself when
    // includeSelf is set. Other classes return true, so the walk goes on through them.
    return walk(phpClass, includeSelf, true, true, true, false,
                c -> !(c.isInterface() || includeSelf && c == phpClass) || processor.process(c), new HashSet<>());
  }

  public static boolean processSuperTraits(@NotNull PhpClass phpClass, @NotNull Processor<? super PhpClass> processor) {
    // Only trait edges are followed. The result is the traits the class uses directly or through
    // other traits, but not those of its superclass.
    return walk(phpClass, false, false, false, true, false, processor, new HashSet<>());
  }

  /** True when {@code superClass} is {@code subClass}'s superclass, directly or not (an interface too if asked). */
  public static boolean isSuperClass(@NotNull PhpClass superClass, @NotNull PhpClass subClass, boolean allowInterfaces) {
    // The processor returns false at the first class equal to superClass, which stops the walk,
    // and the negation turns that into true. The subclass itself is never compared, so a class is
    // not its own superclass.
    return !walk(subClass, false, true, allowInterfaces, false, false, c -> !classesEqual(c, superClass), new HashSet<>());
  }

  /** As above; with allowTraits, a trait the subclass (or one of its supers) uses counts as a super too. */
  public static boolean isSuperClass(@NotNull PhpClass superClass, @NotNull PhpClass subClass, boolean allowInterfaces, boolean allowTraits) {
    return !walk(subClass, false, true, allowInterfaces, allowTraits, false, c -> !classesEqual(c, superClass), new HashSet<>());
  }

  /** True when the trait is used by the class or one of its supers. */
  public static boolean isMyTrait(@NotNull PhpClass phpClass, @NotNull PhpClass trait, @Nullable Collection<PhpClass> visited) {
    // A class that is not a trait gives false without any walk.
    if (!trait.isTrait()) return false;
    // Follows superclasses and traits but not interfaces, so a trait used by any superclass or by
    // a used trait counts.
    return !walk(phpClass, false, true, false, true, false, c -> !classesEqual(c, trait), new HashSet<>());
  }

  public static @Nullable PhpClass getObject(@NotNull Project project) {
    // Returns the first class indexed as \stdClass, or null when the index has none.
    return ContainerUtil.getFirstItem(PhpIndex.getInstance(project).getClassesByFQN("\\stdClass"));
  }

  public static @NotNull Collection<PhpClass> getDirectSubclasses(@NotNull PhpClass phpClass) {
    return PhpIndex.getInstance(phpClass.getProject()).getDirectSubclasses(phpClass.getFQN());
  }

  public static @NotNull Collection<PhpClass> getAllSubclasses(@NotNull PhpClass phpClass) {
    return PhpIndex.getInstance(phpClass.getProject()).getAllSubclasses(phpClass.getFQN());
  }

  /**
   * Whether the class named [fqn] is the class named [baseFqn] or one of its subclasses. The names of the base and all its
   * subclasses are cached in the project under [key] until PSI changes.
   */
  public static boolean subclassesOfBaseContainsFQN(@NotNull Project project, @Nullable String fqn, @NotNull String baseFqn,
                                                    @NotNull Key<CachedValue<Collection<String>>> key) {
    if (fqn == null) return false;
    // There is one cached set per key in the project, computed by the first call for its baseFqn,
    // so each key must be used with a single baseFqn. The set is recomputed after any PSI change.
    Collection<String> fqns = CachedValuesManager.getManager(project).getCachedValue(project, key, () -> {
      Set<String> names = new HashSet<>();
      // The base is in the set too, so a class named baseFqn itself counts. Names are lowercased
      // because PHP class names ignore case.
      names.add(PhpLangUtil.toFQN(baseFqn).toLowerCase(Locale.ROOT));
      for (PhpClass subclass : PhpIndex.getInstance(project).getAllSubclasses(baseFqn)) {
        names.add(subclass.getFQN().toLowerCase(Locale.ROOT));
      }
      return CachedValueProvider.Result.create(names, PsiModificationTracker.MODIFICATION_COUNT);
    }, false);
    // The same toFQN and lowercasing as the cached names, so both sides are compared in one form.
    return fqns.contains(PhpLangUtil.toFQN(fqn).toLowerCase(Locale.ROOT));
  }

  public static boolean subclassExists(@NotNull PhpClass phpClass) {
    // Direct subclasses suffice, since any subclass implies a direct one.
    return !getDirectSubclasses(phpClass).isEmpty();
  }

  public static @Nullable Method findMethodByName(@NotNull PhpClass phpClass, @NotNull String name) {
    return phpClass.findMethodByName(name);
  }

  /** A method that a subclass may override: not private, not final, not in a final class. */
  public static boolean methodCanHaveOverride(@NotNull Method method) {
    PhpClass containingClass = method.getContainingClass();
    // A method with no containing class counts as overridable.
    return !method.getModifier().isPrivate() && !method.isFinal() && (containingClass == null || !containingClass.isFinal());
  }

  // ---- members of a class and its supers

  /** The methods of the class and of its supers (the nearest declaration of each name first). */
  @SuppressWarnings("unchecked")
  public static boolean processMethods(@NotNull PhpClass phpClass, @NotNull PhpClass subClass,
                                       @NotNull TypedHierarchyMemberProcessor<? super Method> processor) {
    // By default the walk covers the class and all its supers, mixins included.
    return processMethods(phpClass, subClass, processor, false, true);
  }

  public static boolean processMethods(@NotNull PhpClass phpClass, @NotNull PhpClass subClass,
                                       @NotNull TypedHierarchyMemberProcessor<? super Method> processor, boolean ownOnly,
                                       boolean withMixins) {
    return processMethodsWithGenericMixins(phpClass, subClass, processor, ownOnly, withMixins, null);
  }

  /** As processMethods; with a generic instantiation type the class's mixins named by its template parameters come in too. */
  public static boolean processMethodsWithGenericMixins(@NotNull PhpClass phpClass, @NotNull PhpClass subClass,
                                                        @NotNull TypedHierarchyMemberProcessor<? super Method> processor,
                                                        boolean ownOnly, boolean withMixins, @Nullable String genericInstantiationType) {
    return walkWithGenericMixins(phpClass, ownOnly, withMixins, genericInstantiationType, c -> {
      for (Method method : c.getOwnMethods()) {
        if (!processor.process(method, subClass, c)) return false;
      }
      return true;
    });
  }

  public static boolean processFields(@NotNull PhpClass phpClass, @NotNull PhpClass subClass,
                                      @NotNull TypedHierarchyMemberProcessor<? super Field> processor) {
    return processFields(phpClass, subClass, processor, false, true);
  }

  public static boolean processFields(@NotNull PhpClass phpClass, @NotNull PhpClass subClass,
                                      @NotNull TypedHierarchyMemberProcessor<? super Field> processor, boolean ownOnly,
                                      boolean withMixins) {
    return processFieldsWithGenericMixins(phpClass, subClass, processor, ownOnly, withMixins, null);
  }

  /** As processFields; with a generic instantiation type the class's mixins named by its template parameters come in too. */
  public static boolean processFieldsWithGenericMixins(@NotNull PhpClass phpClass, @NotNull PhpClass subClass,
                                                       @NotNull TypedHierarchyMemberProcessor<? super Field> processor,
                                                       boolean ownOnly, boolean withMixins, @Nullable String genericInstantiationType) {
    return walkWithGenericMixins(phpClass, ownOnly, withMixins, genericInstantiationType, c -> {
      for (Field field : c.getOwnFields()) {
        if (!processor.process(field, subClass, c)) return false;
      }
      return true;
    });
  }

  /** The class alone when own only (a class's duplicate members, a test class's own covers); else the class and its supers; with mixins, the mixins and then the mixins the instantiation gives the class's generic mixin names (with their supers). */
  private static boolean walkWithGenericMixins(@NotNull PhpClass phpClass, boolean ownOnly, boolean withMixins,
                                               @Nullable String genericInstantiationType,
                                               @NotNull Processor<? super PhpClass> processor) {
    // Own only means just the class, with no supers and no mixins.
    if (ownOnly) return processor.process(phpClass);
    Set<String> visited = new HashSet<>();
    // The visited set is shared, so the generic mixins' walks below skip any class already seen
    // here.
    if (!walk(phpClass, true, true, true, true, withMixins, processor, visited)) return false;
    // Generic mixins come in only when mixins are asked for, an instantiation type is given and
    // the class has generic mixins. Otherwise the ordinary walk is all.
    if (!withMixins || genericInstantiationType == null || !phpClass.hasGenericMixins()) return true;
    for (PhpClass mixin : phpClass.getMixinsIncludingGeneric(genericInstantiationType)) {
      if (!walk(mixin, true, true, true, true, true, processor, visited)) return false;
    }
    return true;
  }

  /** The members of the supers of the member's class that have the member's name and kind. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static boolean processSuper(@NotNull PhpClassMember member, @NotNull TypedHierarchyMemberProcessor processor) {
    PhpClass containingClass = member.getContainingClass();
    if (containingClass == null) return true;
    // The member's own class is left out, and mixins are not followed.
    return walk(containingClass, false, true, true, true, false, c -> {
      PhpClassMember superMember = findSameMember(c, member);
      // A super without a same-named member is passed over, and the walk goes on.
      return superMember == null || processor.process(superMember, containingClass, c);
    }, new HashSet<>());
  }

  private static @Nullable PhpClassMember findSameMember(@NotNull PhpClass phpClass, @NotNull PhpClassMember member) {
    if (member instanceof Method) return phpClass.findOwnMethodByName(member.getName());
    // A field matches only a field of the same kind, so a constant never matches a property of the
    // same name. Other member kinds match nothing.
    if (member instanceof Field) return phpClass.findOwnFieldByName(member.getName(), ((Field)member).isConstant());
    return null;
  }

  /**
   * The methods that "insteadof" rules take out of a trait use, each (by its FQN, the trait as the rule names it) with
   * the rule that replaces it.
   */
  public static @NotNull Map<String, PhpTraitUseRule> getTraitUseRulesConflictResolutions(@NotNull List<? extends PhpTraitUseRule> rules) {
    Map<String, PhpTraitUseRule> result = new LinkedHashMap<>();
    for (PhpTraitUseRule rule : rules) {
      if (!rule.isInsteadOf()) continue;
      for (String fqn : rule.getOverriddenMethodFqns()) {
        // A later rule naming the same method replaces the earlier one. The map keeps the order in
        // which names were first put.
        result.put(fqn, rule);
      }
    }
    return result;
  }

  public static boolean processSuperMethods(@NotNull Method method, @NotNull TypedHierarchyMemberProcessor<? super Method> processor) {
    return processSuper(method, processor);
  }

  public static boolean processSuperMembers(@NotNull PhpClassMember member, @NotNull TypedHierarchyMemberProcessor<? super PhpClassMember> processor) {
    return processSuper(member, processor);
  }

  public static boolean processSuperFields(@NotNull PhpNamedElement field, @NotNull TypedHierarchyMemberProcessor<? super Field> processor) {
    // An element that is not a Field has no super fields: nothing is processed and the result is
    // true.
    return !(field instanceof Field) || processSuper((Field)field, processor);
  }

  /** The members of the subclasses that override the member. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static boolean processOverriding(@NotNull PhpClassMember member, @NotNull TypedHierarchyMemberProcessor processor) {
    PhpClass containingClass = member.getContainingClass();
    if (containingClass == null) return true;
    // Covers all subclasses, direct or not, from the index. Each subclass counts only for a member
    // it declares itself, since findSameMember looks at own members.
    for (PhpClass subClass : getAllSubclasses(containingClass)) {
      PhpClassMember overriding = findSameMember(subClass, member);
      // subClass declares the overriding member, and baseClass is the member's own class.
      if (overriding != null && !processor.process(overriding, subClass, containingClass)) return false;
    }
    return true;
  }

  /** Hands the method of that name that each subclass of the class declares itself to the processor until it returns false. */
  public static boolean processMethodInSubclasses(@NotNull TypedHierarchyMemberProcessor<? super Method> processor, @NotNull PhpIndex index,
                                                  @NotNull String methodName, @NotNull PhpClass phpClass) {
    for (PhpClass subClass : index.getAllSubclasses(phpClass.getFQN())) {
      // Only methods the subclass declares itself are reported, so an inherited method is not
      // reported again for each subclass.
      Method method = subClass.findOwnMethodByName(methodName);
      if (method != null && !processor.process(method, subClass, phpClass)) return false;
    }
    return true;
  }

  public static boolean processOverridingMethods(@NotNull Method method, @NotNull TypedHierarchyMemberProcessor<? super Method> processor) {
    return processOverriding(method, processor);
  }

  /**
   * The methods of the class's subclasses that override the method as the class has it (a trait's method the class
   * takes in by a use rule): the method of that name each subclass declares itself.
   */
  public static boolean processOverridingMethods(@NotNull Method method, @NotNull PhpClass containingClass,
                                                 @NotNull TypedHierarchyMemberProcessor<? super Method> processor) {
    // Matches by name from the given class rather than from the method's containing class, so a
    // trait's method reaches the subclasses of the class that uses the trait.
    return processMethodInSubclasses(processor, PhpIndex.getInstance(containingClass.getProject()), method.getName(), containingClass);
  }

  public static boolean processOverridingMembers(@NotNull PhpClassMember member,
                                                 @NotNull TypedHierarchyMemberProcessor<? super PhpClassMember> processor) {
    return processOverriding(member, processor);
  }

  public static boolean processOverridingFields(@NotNull Field field, @NotNull TypedHierarchyMemberProcessor<? super Field> processor) {
    return processOverriding(field, processor);
  }
}
