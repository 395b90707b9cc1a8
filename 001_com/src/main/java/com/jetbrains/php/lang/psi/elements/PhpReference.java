/*
 * Declares a PHP reference that names, resolves and types another named element, combining an
 * expression with a platform poly-variant reference. Resolution comes in local and global forms.
 * The default methods add filtering by class on top of multiResolve, and a signature string joined
 * from getSignatureParts.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.ResolveResult;
import java.util.List;
import java.util.ArrayList;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpReferenceBase;
import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiPolyVariantReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import java.util.Collection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpReference.
 */
public interface PhpReference extends PhpExpression, PsiPolyVariantReference, PhpReferenceBase<PhpNamedElement> {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpReference;

  @Nullable String getName();

  @Nullable ASTNode getNameNode();

  CharSequence getNameCS();

  @NotNull String getImmediateNamespaceName();

  @NotNull String getNamespaceName();

  boolean isAbsolute();

  @Nullable String getFQN();

  @NotNull Collection<String> getSignatureParts();

  @NotNull Collection<? extends PhpNamedElement> resolveLocal();

  @NotNull PhpType resolveLocalType();

  @NotNull Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode);

  /** The elements of the given class the reference resolves to (complete code only). */
  default <T> @NotNull Collection<T> multiResolveStrict(@NotNull Class<T> clazz) {
    List<T> result = new ArrayList<>();
    // Passes false for incompleteCode and drops results whose element is null or of another class,
    // so an unresolved reference gives an empty list.
    for (ResolveResult resolveResult : multiResolve(false)) {
      PsiElement element = resolveResult.getElement();
      if (clazz.isInstance(element)) result.add(clazz.cast(element));
    }
    return result;
  }
  /** The signature parts joined with "|": what the index resolves this reference to. */
  default @NotNull String getSignature() {
    // Two parts a and b give "a|b"; a single part comes back unchanged.
    return String.join("|", getSignatureParts());
  }

}
