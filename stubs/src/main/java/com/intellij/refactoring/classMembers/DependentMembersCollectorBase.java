// Stand-in for the platform's DependentMembersCollectorBase: collects the members a member depends on (as the
// language's class-member support finds them), for a class and the superclass members may move to.
package com.intellij.refactoring.classMembers;

import java.util.HashSet;

public abstract class DependentMembersCollectorBase<T, C> {
  /** The members collected. */
  protected final HashSet<T> myCollection = new HashSet<>();

  /** For the members of the class that may move to the superclass. */
  public DependentMembersCollectorBase(C clazz, C superClass) {
  }

  public abstract void collect(T member);
}
