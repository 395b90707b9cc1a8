/*
 * Supplies expected arguments for a variable that resolves to a parameter documented with a
 * `key-of` type. It follows each constant named in that type to its array shape entries and offers
 * their keys. The three inner hooks return empty lists, so the shown results come only from
 * `getValues(PsiElement, boolean)`.
 */
package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpKeyOfExpectedArgumentRegistry extends PhpAttributesRegistryBase<PhpExpectedFunctionArgument> {
  @Override
  @NotNull
  protected List<PhpExpectedFunctionArgument> getParameterValuesInner(@NotNull Function function, int argumentIndex) {
    return Collections.emptyList();
  }

  @NotNull
  @Override
  protected List<PhpExpectedFunctionArgument> getValuesInner(Function parameter) {
    return Collections.emptyList();
  }

  @NotNull
  @Override
  protected List<PhpExpectedFunctionArgument> getValues(Field constant) {
    return Collections.emptyList();
  }

  @Override
  public List<PhpExpectedFunctionArgument> getValues(@Nullable PsiElement param, boolean checkDuplicates) {
    // Only variables can resolve to a parameter here, so anything else, including null, yields
    // nothing.
    if (!(param instanceof Variable)) {
      return Collections.emptyList();
    }
    // When `checkDuplicates` is set, the first `Parameter` among the local resolve results is
    // taken. Otherwise the result counts only if it is the single resolve result, since
    // `getOnlyItem` gives null for zero or several items.
    PhpNamedElement resolved = checkDuplicates ? ContainerUtil.find(((Variable)param).resolveLocal(), e -> e instanceof Parameter)
                                             : ContainerUtil.getOnlyItem(((Variable)param).resolveLocal());
    if (!(resolved instanceof Parameter)) {
      return Collections.emptyList();
    }

    // The doc type must be named exactly `key-of`, and only the first `PhpDocRef` inside it is
    // used. References that do not resolve are dropped. For example, a constant whose array shape
    // has keys `a` and `b` yields the two key entries for `a` and `b`.
    return resolved.getDocTags().stream()
      .map(t -> PhpPsiUtil.getChildOfClass(t, PhpDocType.class))
      .filter(Objects::nonNull)
      .filter(t -> "key-of".equals(t.getName()))
      .map(type -> PsiTreeUtil.findChildOfType(type, PhpDocRef.class))
      .filter(Objects::nonNull)
      .flatMap(r -> Arrays.stream(r.getReferences()))
      .flatMap(t -> StreamEx.ofNullable(t.resolve()))
      .flatMap(PhpKeyOfExpectedArgumentRegistry::getShapesFromConstant)
      .map(PhpShapeEntriesIndex.PhpShapeEntry::getKey)
      .toList();
  }

  /**
   * `&&` binds tighter than `||`, so a class field must also be a constant, while a global
   * `Constant` passes on its own. Every other element gives an empty stream.
   */
  public static Stream<PhpShapeEntriesIndex.PhpShapeEntry> getShapesFromConstant(PsiElement e) {
    return e instanceof Field && ((Field)e).isConstant() || e instanceof Constant ? 
           PhpShapeEntriesIndex.getArrayShapes(e.getProject(), (PhpNamedElement)e).stream() : Stream.empty();
  }
}
