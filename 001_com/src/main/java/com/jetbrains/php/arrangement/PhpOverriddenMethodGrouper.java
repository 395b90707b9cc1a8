/*
 * Chains together the methods that override a method of the same base class, so the arrangement
 * keeps them next to each other. registerMethod takes each physical method entry, finds the fully
 * qualified name of the class that owns its first super method, and groups the entry under that
 * name. addGroupingDependencies later sorts each group when the order is by name, then makes each
 * entry depend on the one before it.
 */
package com.jetbrains.php.arrangement;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementSettingsToken;
import com.intellij.psi.codeStyle.arrangement.std.StdArrangementTokens;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("OverlyCoupledClass")
public final class PhpOverriddenMethodGrouper extends PhpArrangementGrouper {

  public static final String NO_NAME = "No name";
  /**
   * Maps a base class FQN to its overriding entries, kept in registration order.
   */
  private final MultiMap<String, PhpElementArrangementEntryBase> myOverriddenMethods = MultiMap.createLinked();
  private final ArrangementSettingsToken                   myOrderType;

  PhpOverriddenMethodGrouper(ArrangementSettingsToken orderType) {
    myOrderType = orderType;
  }

  public void addGroupingDependencies(@NotNull PhpArrangementInfo info) {
    for (Map.Entry<String, Collection<PhpElementArrangementEntryBase>> overridden : myOverriddenMethods.entrySet()) {
      PhpElementArrangementEntryBase prev = null;
      List<PhpElementArrangementEntryBase> values = new ArrayList<>(overridden.getValue());
      sortByType(values);
      for (PhpElementArrangementEntryBase current : values) {
        // The first entry in a group sees a null prev; the assert relies on canUpdateDependence
        // returning false for null.
        if (current.canUpdateDependence(prev)) {
          assert prev != null;
          current.addDependency(prev);
        }
        prev = current;
      }
    }
  }

  @Override
  public void registerMethod(@NotNull Method method, @NotNull PhpElementArrangementEntryBase entry) {
    // Only entries typed as plain methods are grouped; entries of other types passed here are
    // ignored.
    if (StdArrangementTokens.EntryType.METHOD.equals(entry.getType())) {
      processOverriddenMethod(method, entry);
    }
  }

  @Override
  public void registerField(@NotNull Field field, @NotNull PhpElementArrangementEntryBase entry) {

  }

  private void sortByType(@NotNull List<PhpElementArrangementEntryBase> entries) {
    // Any other order token keeps registration order. For example, entries foo then bar under one
    // base class sort to bar, foo, and foo is made to depend on bar.
    if (StdArrangementTokens.Order.BY_NAME.equals(myOrderType)) {
      entries.sort((entry1, entry2) -> {
        // Entries that are not PhpElementArrangementEntry compare as NO_NAME, and a null first
        // name puts that entry first.
        String name1 = entry1 instanceof PhpElementArrangementEntry ? ((PhpElementArrangementEntry)entry1).getName() : NO_NAME;
        if (name1 == null) {
          return -1;
        }
        String name2 = entry2 instanceof PhpElementArrangementEntry ? ((PhpElementArrangementEntry)entry2).getName() : NO_NAME;
        assert name2 != null;
        return name1.compareTo(name2);
      });
    }
  }

  private void processOverriddenMethod(@NotNull final Method method, @NotNull PhpElementArrangementEntryBase entry) {
    if (!method.isPhysical()) {
      return;
    }

    final Ref<String> supperClassNameRef = new Ref<>(null);
    PhpClassHierarchyUtils.processSuperMethods(method, (member, subClass, baseClass) -> {
      supperClassNameRef.set(baseClass.getFQN());
      // By processor convention, returning false ends the walk, so only the first base class found
      // is used.
      return false;
    });

    // A method that overrides nothing is not grouped.
    if (!supperClassNameRef.isNull()) {
      myOverriddenMethods.putValue(supperClassNameRef.get(), entry);
    }
  }
}
