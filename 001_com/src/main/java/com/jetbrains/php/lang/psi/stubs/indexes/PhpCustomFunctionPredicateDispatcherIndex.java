package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.IntInlineKeyDescriptor;
import com.jetbrains.php.lang.psi.elements.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * For each extension of type {@link PhpCustomFunctionPredicateIndex} its predicate is evaluated, and the results are saved as a bit mask.
 */
public final class PhpCustomFunctionPredicateDispatcherIndex extends PhpCustomFunctionIndex<Integer> {
  /**
   * Each value is one int bitmask, so an int descriptor is enough to persist it.
   */
  private final static IntInlineKeyDescriptor INT_KEY_DESCRIPTOR = new IntInlineKeyDescriptor();

  @Override
  protected @Nullable Integer getDataFromAST(@NotNull Function function) {
    // Always returns a mask, possibly 0. A function that matches no predicate still gets an entry.
    return PhpCustomFunctionPredicateIndex.getMaskFromAST(function);
  }

  @Override
  protected DataExternalizer<Integer> getExternalizer() {
    return INT_KEY_DESCRIPTOR;
  }
}
