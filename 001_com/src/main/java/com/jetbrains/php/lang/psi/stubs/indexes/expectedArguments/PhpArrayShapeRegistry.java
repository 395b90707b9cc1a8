/*
 * Looks up array-shape entries for functions, their parameters and fields. Closures are read from
 * a local provider, and all other functions and fields are read from PhpShapeEntriesIndex. The
 * shared INSTANCE and the static LOCAL_REGISTRY hold no per-call state, and nested array creations
 * are handed to PhpArrayShapeOfArrayCreationProvider by depth.
 */
package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.resolve.types.shapes.PhpArrayShapeOfArrayCreationProvider;
import com.jetbrains.php.lang.psi.resolve.types.shapes.PhpArrayShapesProvider;
import com.jetbrains.php.lang.psi.resolve.types.shapes.PhpLocalArrayShapeRegistry;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpArrayShapeRegistry extends PhpAttributesRegistryBase<PhpShapeEntriesIndex.PhpShapeEntry> {
  public static final PhpArrayShapeRegistry INSTANCE = new PhpArrayShapeRegistry();

  private static final PhpArrayShapesProvider LOCAL_REGISTRY = new PhpLocalArrayShapeRegistry();

  @Override
  @NotNull
  protected List<PhpShapeEntriesIndex.PhpShapeEntry> getParameterValuesInner(@NotNull Function function, int argumentIndex) {
    // Closures are answered by the local provider instead of the index. Named functions look up
    // the shapes recorded for the parameter at argumentIndex.
    if (function.isClosure()) {
      return LOCAL_REGISTRY.getParameterValues(function, argumentIndex);
    }

    return PhpShapeEntriesIndex.getArrayShapes(function.getProject(), function.getParameter(argumentIndex));
  }

  @NotNull
  @Override
  protected List<PhpShapeEntriesIndex.PhpShapeEntry> getParameterNestedArrayCreationValues(int depth,
                                                                                           List<PhpShapeEntriesIndex.PhpShapeEntry> parentAccesses) {
    // Passes the nesting depth and the entries already found for the enclosing array straight
    // through to the provider.
    return PhpArrayShapeOfArrayCreationProvider.getChildrenValues(depth, parentAccesses);
  }

  @Override
  @NotNull
  protected List<PhpShapeEntriesIndex.PhpShapeEntry> getValuesInner(Function function) {
    // Uses the same split as for parameters: closures go to the local provider, and other
    // functions go to the index, keyed by the function itself.
    if (function.isClosure()) {
      return LOCAL_REGISTRY.getValues(function);
    }

    return PhpShapeEntriesIndex.getArrayShapes(function.getProject(), function);
  }

  @NotNull
  @Override
  public List<PhpShapeEntriesIndex.PhpShapeEntry> getValues(Field field) {
    return PhpShapeEntriesIndex.getArrayShapes(field.getProject(), field);
  }
}
