/*
 * Builds a file-based index from a named element's fully qualified name to the array-shape entries
 * of its default value, when that value is an array literal. The indexing side, in
 * addComputedArguments, fills the map, and the shared externalizer from PhpShapeEntriesIndex
 * stores it. shapes() reads the entries back over the whole project scope, flattening the per-file
 * collections.
 */
package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Stream;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class PhpConstantsArrayShapesDefaultValuesIndex
  extends PhpConstantsDefaultValuesIndexBase<Collection<PhpShapeEntriesIndex.PhpShapeEntry>> {
  @NonNls private static final ID<String, Collection<PhpShapeEntriesIndex.PhpShapeEntry>> KEY =
    ID.create("php.constants.default.array.shapes");

  @Override
  public @NotNull ID<String, Collection<PhpShapeEntriesIndex.PhpShapeEntry>> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataExternalizer<Collection<PhpShapeEntriesIndex.PhpShapeEntry>> getValueExternalizer() {
    return PhpShapeEntriesIndex.MY_EXTERNALIZER;
  }

  /**
   * computeIfAbsent keeps one list per FQN, so every shape entry of the literal is appended to it.
   * Default values that are not array literals add nothing.
   */
  @Override
  protected void addComputedArguments(Map<String, Collection<PhpShapeEntriesIndex.PhpShapeEntry>> map,
                                      PhpNamedElement value,
                                      PsiElement defaultValue) {
    if (defaultValue instanceof ArrayCreationExpression) {
      PhpShapeEntriesIndex.createShapes((ArrayCreationExpression)defaultValue, false, false).forEach(
        entry -> map.computeIfAbsent(value.getFQN(), a -> new ArrayList<>()).add(entry));
    }
  }

  public static @NotNull Stream<PhpShapeEntriesIndex.PhpShapeEntry> shapes(Project project, PhpNamedElement element) {
    return FileBasedIndex.getInstance()
      .getValues(PhpConstantsArrayShapesDefaultValuesIndex.KEY, element.getFQN(), GlobalSearchScope.allScope(project))
      .stream().flatMap(Collection::stream);
  }

  @Override
  public int getVersion() {
    // Adding one to the base version ties this index's version to the base class, so a change in
    // either forces the stored data to be rebuilt.
    return super.getVersion() + 1;
  }
}
