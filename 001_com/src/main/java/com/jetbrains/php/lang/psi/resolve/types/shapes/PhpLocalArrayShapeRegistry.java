/*
 * Supplies array shapes for parameters, function results and fields by looking each element up in
 * the shape entries index instead of parsing doc comments; the three hooks differ only in which
 * element they pass to PhpShapeEntriesIndex.getArrayShapes.
 */
package com.jetbrains.php.lang.psi.resolve.types.shapes;

import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex.PhpShapeEntry;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PhpLocalArrayShapeRegistry extends PhpArrayShapesProvider {

  @Override
  protected @NotNull List<PhpShapeEntry> getParameterValuesInner(@NotNull Function function, int index) {
    return PhpShapeEntriesIndex.getArrayShapes(function.getParameter(index));
  }

  @Override
  protected @NotNull List<PhpShapeEntry> getValuesInner(Function function) {
    return PhpShapeEntriesIndex.getArrayShapes(function);
  }

  @Override
  public @NotNull List<PhpShapeEntry> getValues(Field field) {
    return PhpShapeEntriesIndex.getArrayShapes(field);
  }
}
