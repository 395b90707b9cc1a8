/*
 * Indexes constants whose default value is an array literal, keyed by the constant's FQN. The
 * array elements become expected arguments through the same conversion the return values index
 * uses, always with index 0 and the flag cleared. The base class decides which elements are
 * visited and supplies their default values, and this class only converts them and chooses the
 * storage format.
 */
package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.psi.PsiElement;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class PhpExpectedValuesConstantsDefaultValuesIndex
  extends PhpConstantsDefaultValuesIndexBase<Collection<PhpExpectedFunctionArgument>> {
  @NotNull
  @NonNls public static final ID<String, Collection<PhpExpectedFunctionArgument>> KEY =
    ID.create("php.constants.default.expected.arguments");

  @NotNull
  @Override
  public ID<String, Collection<PhpExpectedFunctionArgument>> getName() {
    return KEY;
  }

  @Override
  protected void addComputedArguments(
    Map<String, Collection<PhpExpectedFunctionArgument>> map,
    PhpNamedElement v,
    PsiElement defaultValue
  ) {
    // Default values that are not array literals add nothing to the map.
    if (defaultValue instanceof ArrayCreationExpression) {
      List<PhpExpectedFunctionArgument> arrayRes =
        PhpExpectedReturnValuesIndex.createExpectedArgumentsFromArray(0, defaultValue, false);

      for (PhpExpectedFunctionArgument argument : arrayRes) {
        // Arguments are appended, so two definitions with the same FQN in one file merge under one
        // key.
        map.computeIfAbsent(v.getFQN(), k -> new ArrayList<>()).add(argument);
      }
    }
  }

  @NotNull
  @Override
  public DataExternalizer<Collection<PhpExpectedFunctionArgument>> getValueExternalizer() {
    return PhpExpectedFunctionArgumentsIndex.VALUE_EXTERNALIZER;
  }

  @Override
  public int getVersion() {
    // The version is offset from the base version, so a change to the base still forces this index
    // to rebuild.
    return super.getVersion() + 2;
  }
}
