/*
 * Declares the PSI view of a PHP class, interface, trait or enum, with lookups of its own and
 * inherited fields, methods, supertypes, traits and mixins. getDirectImplementedInterfaces turns
 * the class's interface names into classes through PhpIndex. The nested PhpOverloadedMethods
 * bundles the methods found under one name together with a flag for whether they came from a
 * mixin. PhpDynamicFieldInitPlace names the places where a field not declared in the class body
 * gets its value.
 */
package com.jetbrains.php.lang.psi.elements;

import com.jetbrains.php.lang.psi.stubs.PhpClassStub;

import com.jetbrains.php.lang.psi.stubs.PhpStubBasedPsiElement;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.JBIterable;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import java.util.Collection;
import java.util.function.Predicate;
import java.util.Collections;
import java.util.List;
import java.util.ArrayList;
import java.util.HashSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpClass.
 */
public interface PhpClass extends PhpNamedElement, PhpAttributesOwner, PhpElementWithModifier, PhpStubBasedPsiElement<PhpClassStub> {
  /**
   * A shared zero-length array, so empty results need not allocate one.
   */
  PhpClass[] EMPTY_ARRAY = new PhpClass[0];

  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpClass;

  Collection<Field> getFields();

  Field[] getOwnFields();

  Field[] getOwnFields(boolean dynamicFieldsOnlyFromConstructor);

  Collection<Method> getMethods();

  Method[] getOwnMethods();

  boolean hasMethodTags();

  boolean hasPropertyTags();

  boolean hasConstructorFields();

  @Nullable String getSuperName();

  String getSuperFQN();

  @Nullable PhpClass getSuperClass();

  Collection<PhpClass> getSuperClasses();

  boolean hasStaticMembers();

  String @NotNull [] getInterfaceNames();

  PhpClass[] getImplementedInterfaces();

  @NotNull Collection<PhpClass> getImplicitEnumInterfaces();

  boolean hasTraitUses();

  String @NotNull [] getTraitNames();

  PhpClass[] getTraits();

  String @NotNull [] getMixinNames();

  PhpClass[] getMixins();

  boolean hasGenericMixins();

  PhpClass[] getMixinsIncludingGeneric(String genericInstantiationType);

  @Nullable Method getConstructor();

  @Nullable Method getOwnConstructor();

  @Nullable Method findOwnMethodByName(@Nullable CharSequence name);

  PhpOverloadedMethods findOwnMethodsByName(@Nullable CharSequence name);

  Method findMethodByName(@Nullable CharSequence name);

  @Nullable Method findMethodByName(@Nullable CharSequence name, Collection<PhpClass> visited);

  @NotNull Collection<Method> findMethodsByName(@Nullable CharSequence name);

  @NotNull Collection<Method> findMethodsByName(@Nullable CharSequence name, HashSet<PhpClass> visited);

  boolean isAbstract();

  boolean isFinal();

  boolean isAnonymous();

  boolean isReadonly();

  boolean isInterface();

  boolean isTrait();

  boolean isEnum();

  @NotNull PhpType getBackedEnumType();

  PhpClass[] getSupers();

  boolean hasOwnStaticMembers();

  @NotNull ExtendsList getExtendsList();

  @NotNull ImplementsList getImplementsList();

  @NotNull Collection<PhpClass> getTypeAwareImplicitEnumInterfaces();

  @Nullable Field findOwnFieldByName(@Nullable CharSequence name, boolean findConstant);

  @Nullable Field findFieldByName(@Nullable CharSequence name, boolean findConstant);

  @NotNull String getPresentableFQN();

  Collection<PhpEnumCase> getEnumCases();

  /** The trait use rules (insteadof, as) of the class's trait use lists. */
  JBIterable<PhpTraitUseRule> traitUseRules();

  /** The interfaces the class names itself (an interface: the ones it extends), found through the index. */
  default @NotNull List<PhpClass> getDirectImplementedInterfaces() {
    // Each interface name is passed to the index as a fully qualified name. One name may match
    // several declarations, and a name with no match adds nothing.
    List<PhpClass> interfaces = new ArrayList<>();
    PhpIndex index = PhpIndex.getInstance(getProject());
    // The result follows the order of getInterfaceNames and keeps duplicates; for example, names
    // [\A, \B] with \A declared twice give three entries.
    for (String fqn : getInterfaceNames()) {
      interfaces.addAll(index.getInterfacesByFQN(fqn));
    }
    return interfaces;
  }

  /** Where a field that is not declared in the class body gets its value. */
  enum PhpDynamicFieldInitPlace {
    CONSTRUCTOR, PHPUNIT_SETUP, PHPUNIT_SETUP_BEFORE_CLASS, DYNAMIC
  }

  /**
   * The methods found under one name (several when a class is declared more than once), and
   * whether they came from a mixin.
   */
  final class PhpOverloadedMethods {
    /**
     * The only empty instance: every factory returns it when there are no methods, so an empty
     * result never reports coming from a mixin.
     */
    public static final PhpOverloadedMethods EMPTY = new PhpOverloadedMethods(Collections.emptyList(), false);

    private final List<Method> myMethods;
    private final boolean myFromMixin;

    /**
     * Private, so instances come only from the factories below, and none of them builds an empty
     * instance other than EMPTY.
     */
    private PhpOverloadedMethods(@NotNull List<Method> methods, boolean fromMixin) {
      myMethods = methods;
      myFromMixin = fromMixin;
    }

    public static @NotNull PhpOverloadedMethods from(@Nullable Collection<? extends Method> methods) {
      // List.copyOf makes an immutable copy, so later changes to the caller's collection do not
      // show here; it also throws NullPointerException on a null element. The mixin flag starts as
      // false.
      return methods == null || methods.isEmpty() ? EMPTY : new PhpOverloadedMethods(List.copyOf(methods), false);
    }

    /** All methods of the given groups, in order. */
    public static @NotNull PhpOverloadedMethods fromMethods(@NotNull Collection<PhpOverloadedMethods> groups) {
      // Concatenates the groups in order; for example, [a, b] and [c] give [a, b, c]. The groups'
      // mixin flags are dropped, so the result always reports not coming from a mixin.
      List<Method> methods = new ArrayList<>();
      for (PhpOverloadedMethods group : groups) methods.addAll(group.myMethods);
      return from(methods);
    }

    public @NotNull PhpOverloadedMethods fromMixin(boolean fromMixin) {
      // An empty group stays EMPTY whatever flag is asked for, which keeps the flag false for
      // every empty result.
      return isEmpty() ? EMPTY : new PhpOverloadedMethods(myMethods, fromMixin);
    }

    public @NotNull PhpOverloadedMethods filter(@NotNull Predicate<? super Method> condition) {
      // Keeps the methods that pass, in their order, along with the mixin flag. When none pass,
      // the result is EMPTY and the flag is lost.
      List<Method> methods = new ArrayList<>();
      for (Method method : myMethods) if (condition.test(method)) methods.add(method);
      return methods.isEmpty() ? EMPTY : new PhpOverloadedMethods(methods, myFromMixin);
    }

    public @NotNull Collection<Method> getMethods() {
      // Returns the held list itself, not a copy.
      return myMethods;
    }

    /** The first method, or null when there is none. */
    public @Nullable Method getAny() {
      return myMethods.isEmpty() ? null : myMethods.get(0);
    }

    public boolean isEmpty() {
      // True exactly for EMPTY, since no other instance is built with an empty list.
      return myMethods.isEmpty();
    }

    public int size() {
      return myMethods.size();
    }

    public boolean isFromMixin() {
      return myFromMixin;
    }
  }
}
