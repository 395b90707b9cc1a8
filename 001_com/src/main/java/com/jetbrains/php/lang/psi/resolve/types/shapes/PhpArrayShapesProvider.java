package com.jetbrains.php.lang.psi.resolve.types.shapes;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpAttributesRegistryBase;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex.PhpShapeEntry;

import java.util.HashSet;
import java.util.List;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for extensions that supply array shapes for parameters, return values and fields.
 */
public abstract class PhpArrayShapesProvider extends PhpAttributesRegistryBase<PhpShapeEntry> {
  public static final ExtensionPointName<PhpArrayShapesProvider> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.arrayShapesProvider");

  @Override
  protected <F> List<F> getFromFunctionHierarchyAware(@NotNull Function base,
                                                      @NotNull java.util.function.Function<Function, List<F>> f) {
    // only the base function is considered, the hierarchy is not searched
    return f.apply(base);
  }

  /**
   * The provider should extract known exact array shapes to be used in further type resolution.
   * In case of no known values provide empty answer.
   *
   * @param field the provider should extract known values from
   * @return exact array shapes.
   */
  @Override
  public abstract @NotNull List<PhpShapeEntry> getValues(Field field);

  @Override
  protected Stream<? extends PsiElement> resolve(PhpReference reference) {
    // For calls such as new Foo(...) the reference is mapped to Foo's constructors, so parameter
    // shapes come from the constructor.
    if (ClassReferenceImpl.shouldResolveToConstructor(reference)) {
      return StreamEx.of(reference.resolveLocal())
        .select(PhpClassImpl.class)
        .flatMap(c -> PhpClassImpl.getConstructors(c, new HashSet<>())
          .getMethods().stream()
        );
    }
    return StreamEx.of(reference.resolveLocal());
  }
}
