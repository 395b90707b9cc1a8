/*
 * Supplies array-shape keys as expected argument values. Functions contribute nothing, while
 * fields, constants, class constants and foreach key variables yield the keys of the shapes
 * reachable from them. getValues dispatches on the kind of element: it turns a foreach key into
 * the array it iterates, turns a constant reference into the constants it resolves to, and passes
 * everything else to the base registry.
 */
package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpArrayShapeExpectedArgumentsRegistry extends PhpAttributesRegistryBase<PhpExpectedFunctionArgument> {
  /**
   * Functions and their parameters contribute no shape keys here, and neither does getValuesInner
   * below.
   */
  @Override
  @NotNull
  protected List<PhpExpectedFunctionArgument> getParameterValuesInner(@NotNull Function function, int argumentIndex) {
    return Collections.emptyList();
  }

  @Override
  @NotNull
  protected List<PhpExpectedFunctionArgument> getValuesInner(Function function) {
    return Collections.emptyList();
  }

  @NotNull
  @Override
  protected List<PhpExpectedFunctionArgument> getValues(Field field) {
    return getKeys(field);
  }

  /**
   * Maps each shape entry that getShapesFromConstant finds for the element to its key, keeping the
   * stream's order.
   */
  @NotNull
  private static List<PhpExpectedFunctionArgument> getKeys(PsiElement field) {
    return PhpKeyOfExpectedArgumentRegistry.getShapesFromConstant(field)
      .map(PhpShapeEntriesIndex.PhpShapeEntry::getKey)
      .collect(Collectors.toList());
  }

  @Override
  public List<PhpExpectedFunctionArgument> getValues(@Nullable PsiElement element, boolean allowAmbiguity) {
    // For foreach ($arr as $k => $v), a $k that resolves locally to exactly one element, the
    // foreach key itself, is replaced by $arr. With more or fewer resolve results, getOnlyItem
    // gives null and the call falls through to the base call.
    if (element instanceof Variable) {
      final PhpNamedElement key = ContainerUtil.getOnlyItem(((Variable)element).resolveLocal());

      if (key instanceof Variable) {
        final ForeachStatement foreachStatement = ObjectUtils.tryCast(key.getParent(), ForeachStatement.class);

        if (foreachStatement != null && foreachStatement.getKey() == key) {
          return getValues(foreachStatement.getArray(), allowAmbiguity);
        }
      }
    }
    else if (element instanceof ClassConstantReference) {
      return getValues((ClassConstantReference)element, allowAmbiguity);
    }
    else if (element instanceof ConstantReference) {
      // Resolves the reference, keeps only the Constant targets and joins the keys of each
      // constant's shapes into one list.
      return StreamEx.of(resolve((PhpReference)element)).select(Constant.class).flatMap(e -> getKeys(e).stream())
        .collect(Collectors.toList());
    }

    return super.getValues(element, allowAmbiguity);
  }
}
