/*
 * Holds facts about a member reference that completion code sets and reads later. These are the
 * access state, the classes used for visibility filtering, the target object class, trait users,
 * and flags for $this, attributes, static/self keywords and a preceding class reference. Only the
 * state is fixed at construction; the other fields are set through mutators and stay null or false
 * until then. copyWithDynamic clones every settable field into a new context whose state is
 * DYNAMIC.
 */
package com.jetbrains.php.completion;

import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UsageContext {
  private boolean myInAttribute;

  /**
   * The state is final, so switching to dynamic access needs a new object from copyWithDynamic.
   */
  private final PhpModifier.State myState;
  private PhpModifier.State myScope;
  /**
   * Null until a setter runs. setClassForAccessFilter(null) stores an empty list instead.
   */
  private Collection<PhpClass> myClassesForAccessFilter;
  private PhpClass myCallingObjectClass;
  private Collection<PhpClass> myTraitUsers = Collections.emptyList();
  private boolean myThis;
  /**
   * Boxed so that null marks "not computed yet" for the cache in isTestClass.
   */
  private Boolean testClass;
  private boolean myHavePredecessorClassReference;
  private boolean myStaticOrSelfKeyword;
  private String myGenericInstantiationType;

  public UsageContext(@NotNull PhpModifier.State referenceType) {
    myState = referenceType;
  }

  public @NotNull PhpModifier.State getState() {
    return myState;
  }

  public Collection<PhpClass> getClassesForAccessFilter() {
    return myClassesForAccessFilter;
  }

  public void setClassesForAccessFilter(Collection<PhpClass> classesForAccessFilter) {
    myClassesForAccessFilter = classesForAccessFilter;
  }

  public PhpClass getTargetObjectClass() {
    return myCallingObjectClass;
  }

  public void setTargetObjectClass(PhpClass callingObjectClass) {
    myCallingObjectClass = callingObjectClass;
  }

  public @NotNull Collection<PhpClass> getTraitUsers() {
    return myTraitUsers;
  }

  public void setTraitUsers(@NotNull Collection<PhpClass> traitUsers) {
    myTraitUsers = traitUsers;
  }

  public boolean isThis() {
    return myThis;
  }

  public void setThis(boolean aThis) {
    myThis = aThis;
  }

  public boolean isTestClass() {
    if (testClass == null) {
      // Computed once from the access-filter classes and then cached. Setting new classes later
      // does not reset it, so set them before the first call.
      testClass = ContainerUtil.exists(myClassesForAccessFilter, PhpUnitUtil::extendsRootTestClass);
    }
    return testClass;
  }

  public PhpModifier.State getScope() {
    return myScope;
  }

  public void setScope(PhpModifier.State scope) {
    myScope = scope;
  }

  void setHavePredecessorClassReference(boolean havePredecessorClassReference) {
    myHavePredecessorClassReference = havePredecessorClassReference;
  }

  boolean havePredecessorClassReference() {
    return myHavePredecessorClassReference;
  }

  boolean isStaticOrSelfKeyword() {
    return myStaticOrSelfKeyword;
  }

  void setStaticOrSelfKeyword(final boolean staticOrSelfKeyword) {
    this.myStaticOrSelfKeyword = staticOrSelfKeyword;
  }

  public boolean isInAttribute() {
    return myInAttribute;
  }

  public void setInAttribute(boolean inAttribute) {
    myInAttribute = inAttribute;
  }

  /**
   * Wraps one class, or none when null, into the collection form the access filter uses.
   */
  public void setClassForAccessFilter(@Nullable PhpClass aClass) {
    setClassesForAccessFilter(ContainerUtil.createMaybeSingletonList(aClass));
  }

  public String getGenericInstantiationType() {
    return myGenericInstantiationType;
  }

  public void setGenericInstantiationType(String genericInstantiationType) {
    myGenericInstantiationType = genericInstantiationType;
  }

  @NotNull
  public UsageContext copyWithDynamic() {
    // The copy shares the same collection references rather than copying them. It does not carry
    // over the cached test-class result, which is recomputed on demand.
    final UsageContext usageContext = new UsageContext(PhpModifier.State.DYNAMIC);
    usageContext.setClassesForAccessFilter(getClassesForAccessFilter());
    usageContext.setInAttribute(isInAttribute());
    usageContext.setThis(isThis());
    usageContext.setHavePredecessorClassReference(havePredecessorClassReference());
    usageContext.setStaticOrSelfKeyword(isStaticOrSelfKeyword());
    usageContext.setTargetObjectClass(getTargetObjectClass());
    usageContext.setTraitUsers(getTraitUsers());
    usageContext.setScope(getScope());
    usageContext.setGenericInstantiationType(getGenericInstantiationType());
    return usageContext;
  }
}
