/*
 * Supplies array shapes for a function parameter from the entries that
 * PhpUsedParametersArrayKeysIndex records for that parameter. Only the keys are known, so each
 * entry's type is PhpType.EMPTY. Function return values and fields contribute nothing.
 */
package com.jetbrains.php.lang.psi.resolve.types.shapes;

import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpUsedParametersArrayKeysIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex.PhpShapeEntry;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpArrayShapeBasedOnUsageProvider extends PhpArrayShapesProvider {
  /**
   * Shared instance; the class holds no instance fields.
   */
  public static final PhpArrayShapesProvider INSTANCE = new PhpArrayShapeBasedOnUsageProvider();

  @Override
  protected @NotNull List<PhpShapeEntry> getParameterValuesInner(@NotNull Function function, int argumentIndex) {
    final Parameter parameter = function.getParameter(argumentIndex);
    // With no parameter at that index, no shapes are returned.
    if (parameter != null) {
      java.util.Collection<PhpExpectedFunctionArgument> arguments = PhpUsedParametersArrayKeysIndex.getUsedEntries(parameter, function);
      // Each entry takes its key from the index and leaves the value type empty.
      return ContainerUtil.map(arguments, it -> new PhpShapeEntry(it, PhpType.EMPTY));
    }
    return Collections.emptyList();
  }

  @Override
  protected @NotNull List<PhpShapeEntry> getValuesInner(Function function) {
    return Collections.emptyList();
  }

  @Override
  public @NotNull List<PhpShapeEntry> getValues(Field field) {
    return Collections.emptyList();
  }
}
