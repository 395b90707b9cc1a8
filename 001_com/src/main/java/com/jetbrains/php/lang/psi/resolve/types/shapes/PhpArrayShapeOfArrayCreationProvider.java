/*
 * Supplies the array shapes that PhpShapeEntriesIndex records for a function parameter, and can
 * step down into nested array entries. References are resolved through multiResolve, so all
 * candidate targets are considered, in place of the base class's local resolution with its
 * constructor mapping. Function return values and fields contribute nothing.
 */
package com.jetbrains.php.lang.psi.resolve.types.shapes;

import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.completion.PhpAnyExpressionArgument;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex.PhpShapeEntry;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Unmodifiable;

public class PhpArrayShapeOfArrayCreationProvider extends PhpArrayShapesProvider {
  public static final PhpArrayShapesProvider INSTANCE = new PhpArrayShapeOfArrayCreationProvider();

  @Override
  protected Stream<? extends PsiElement> resolve(PhpReference reference) {
    // resolves through multiResolve instead of local resolution
    return StreamEx.of(reference.multiResolve(false)).map(ResolveResult::getElement);
  }

  @Override
  protected @NotNull List<PhpShapeEntry> getParameterValuesInner(@NotNull Function function, int argumentIndex) {
    final Parameter parameter = function.getParameter(argumentIndex);
    if (parameter != null) {
      return PhpShapeEntriesIndex.getArrayShapes(function.getProject(), parameter);
    }
    return Collections.emptyList();
  }

  @Override
  protected @NotNull List<PhpShapeEntry> getParameterNestedArrayCreationValues(int levelDepth, List<PhpShapeEntry> parent) {
    // Nested shapes come straight from the parent entries' children, levelDepth levels down.
    return getChildrenValues(levelDepth, parent);
  }

  /**
   * Breadth-first descent: each pass replaces the queue with the children of its entries,
   * levelDepth times. E.g. parent [a{b,c}, d{e}] with levelDepth 1 gives [b, c, e], and 0 returns
   * parent after filtering. If the entries run out first, the result is empty; a negative depth
   * can only stop that way.
   */
  public static @Unmodifiable List<PhpShapeEntry> getChildrenValues(int levelDepth, List<PhpShapeEntry> parent) {
    Queue<PhpShapeEntry> values = new ArrayDeque<>(parent);
    while (levelDepth != 0 && !values.isEmpty()) {
      // Size is fixed before polling so that children added in this pass wait for the next level.
      final int size = values.size();
      for (int i = 0; i < size; i++) {
        final PhpShapeEntry value = values.poll();
        if (value != null) {
          values.addAll(value.getChildren());
        }
      }
      levelDepth--;
    }
    // Entries keyed by PhpAnyExpressionArgument are dropped from the final level.
    return ContainerUtil
      .filter(values, value -> !(value.getKey() instanceof PhpAnyExpressionArgument));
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
