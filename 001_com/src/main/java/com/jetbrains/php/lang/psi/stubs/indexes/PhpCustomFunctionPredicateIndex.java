/*
 * Evaluates every registered predicate extension on a function and packs the answers into an int,
 * where bit i stands for the i-th extension sorted by class name.
 * PhpCustomFunctionPredicateDispatcherIndex stores that int as its custom index value. Lookups
 * fetch the stored mask and test the bit at the given class's position, recomputing the same
 * sorted order.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 * Extension point for boolean predicates over functions; the results of all predicates are stored together as a bit mask.
 */
@ApiStatus.Internal
public abstract class PhpCustomFunctionPredicateIndex {
  private static final ExtensionPointName<PhpCustomFunctionPredicateIndex> EP_NAME = ExtensionPointName.create("com.jetbrains.php.customFunctionPredicate");

  /**
   * Results are saved into an int mask, one bit per extension, so fewer than 32 extensions are allowed.
   */
  public abstract boolean accepts(@NotNull Function element);

  public static boolean matches(Function function, Class<? extends PhpCustomFunctionPredicateIndex> clazz) {
    // False when the function has no stored mask, for example when it is not a FunctionImpl.
    Integer mask = PhpCustomFunctionIndex.getData(function, PhpCustomFunctionPredicateDispatcherIndex.class);
    return mask != null && getFromMask(mask, clazz);
  }

  public static int getMaskFromAST(@NotNull Function function) {
    int res = 0;
    final List<PhpCustomFunctionPredicateIndex> sortedIndexes = ContainerUtil
      .sorted(getExtensions(), Comparator.comparing(p -> p.getClass().getName()));
    for (int i = 0; i < sortedIndexes.size(); i++) {
      if (sortedIndexes.get(i).accepts(function)) {
        // For example, with sorted predicates A, B, C where A and C accept, bits 0 and 2 give mask
        // 5.
        res |= 1 << i;
      }
    }
    return res;
  }

  private static @NotNull List<PhpCustomFunctionPredicateIndex> getExtensions() {
    var list = EP_NAME.getExtensionList();
    // At most 31 predicates pass this check, so the highest bit used is 30 and 1 << i never
    // reaches the sign bit.
    if (list.size() >= 32) {
      throw new IllegalStateException("Too much predicates, please expand mask to long and update this assertion");
    }
    return list;
  }

  private static boolean getFromMask(int mask, Class<? extends PhpCustomFunctionPredicateIndex> clazz) {
    var sortedClasses = getExtensions().stream().map(PhpCustomFunctionPredicateIndex::getClass).sorted(Comparator.comparing(Class::getName)).toList();
    int pos = sortedClasses.indexOf(clazz);
    // Continuing the example, C has pos 2 and 5 & 4 is non-zero, so it matches; B at pos 1 does
    // not. A class that is not registered gives pos -1 and therefore false.
    return pos >= 0 && (mask & (1 << pos)) != 0;
  }

  public static boolean matchesHierarchyAware(FunctionReference reference, Class<? extends PhpCustomFunctionPredicateIndex> clazz) {
    var data = PhpCustomFunctionIndex.getDataHierarchyAware(reference, PhpCustomFunctionPredicateDispatcherIndex.class);
    // Every mask gathered across the resolved functions and their overriding methods must have the
    // bit set. An empty collection, which also covers any function lacking data, means false.
    return !data.isEmpty() && ContainerUtil.all(data, mask -> getFromMask(mask, clazz));
  }
}
