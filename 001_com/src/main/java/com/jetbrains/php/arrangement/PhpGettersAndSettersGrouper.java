/*
 * Keeps each field's getter and setter methods together, and also a class's own __get and __set
 * pair. registerField and registerClass collect sets of accessor methods into myGetterSetterInfos
 * while entries are being registered. addGroupingDependencies is called afterwards and turns each
 * set into a chain of dependencies between arrangement entries. Plain method registration records
 * nothing here.
 */
package com.jetbrains.php.arrangement;

import com.jetbrains.php.lang.intentions.generators.PhpAccessorsGenerator;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("OverlyCoupledClass")
public final class PhpGettersAndSettersGrouper extends PhpArrangementGrouper {

  /**
   * The element class does not override equals or hashCode, so every registration adds a separate
   * set, and the order in which sets are visited is not defined.
   */
  private final Set<PhpGetterSetterArrangementInfo> myGetterSetterInfos = new HashSet<PhpGetterSetterArrangementInfo>();

  public void addGroupingDependencies(@NotNull PhpArrangementInfo info) {
    for (PhpGetterSetterArrangementInfo ps : myGetterSetterInfos) {
      // Getters come before setters. For getters [g1] and setters [s1, s2] the chain is g1, s1,
      // s2: s1 depends on g1, and s2 depends on s1.
      List<PhpElementArrangementEntryBase> entries = info.getEntries(ps.getGetters());
      entries.addAll(info.getEntries(ps.getSetters()));
      if (!entries.isEmpty()) {
        PhpElementArrangementEntryBase entry = entries.get(0);
        for (int i = 1; i < entries.size(); i++) {
          PhpElementArrangementEntryBase next = entries.get(i);
          if (next.canUpdateDependence(entry)) {
            next.addDependency(entry);
          }
          // The chain moves forward even when a link is refused, so each entry is only ever tied
          // to the entry directly before it.
          entry = next;
        }
      }
    }
  }

  @Override
  public void registerMethod(@NotNull Method method, @NotNull PhpElementArrangementEntryBase entry) {

  }

  @Override
  public void registerField(@NotNull Field field, @NotNull PhpElementArrangementEntryBase entry) {
    PhpAccessorsGenerator accessorsGenerator = new PhpAccessorsGenerator(field);
    Method[] getters = accessorsGenerator.findGetters();
    Method[] setters = accessorsGenerator.findSetters();
    // A field with no getter and no setter found forms no group.
    if (getters.length > 0 || setters.length > 0) {
      myGetterSetterInfos.add(new PhpGetterSetterArrangementInfo(getters, setters));
    }
  }

  @Override
  public void registerClass(@NotNull PhpClass clazz, @NotNull PhpElementArrangementEntryBase entry) {
    Method getter = clazz.findOwnMethodByName("__get");
    if (getter != null) {
      Method setter = clazz.findOwnMethodByName("__set");
      // Both __get and __set must be found; either one alone adds no group.
      if (setter != null) {
        myGetterSetterInfos.add(new PhpGetterSetterArrangementInfo(new Method[] {getter}, new Method[] {setter}));
      }
    }
  }

  private static class PhpGetterSetterArrangementInfo {
    private final Method[] myGetters;
    private final Method[] mySetters;

    PhpGetterSetterArrangementInfo(@NotNull Method[] getter, @NotNull Method[] setter) {
      myGetters = getter;
      mySetters = setter;
    }

    @NotNull
    public Method[] getGetters() {
      return myGetters;
    }

    @NotNull
    public Method[] getSetters() {
      return mySetters;
    }
  }
}
