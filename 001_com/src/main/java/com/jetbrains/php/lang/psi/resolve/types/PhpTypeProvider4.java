package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Set;

/**
 * A provider of types: gives an element a type (often a signature "#" + key + data that cannot be
 * resolved from the file alone), completes its own signatures into types once the index may be
 * used, and finds the elements a signature names. Registered as com.jetbrains.php.typeProvider4.
 */
public interface PhpTypeProvider4 {
  ExtensionPointName<PhpTypeProvider4> EP_NAME = ExtensionPointName.create("com.jetbrains.php.typeProvider4");

  /** The char after '#' in this provider's signatures. */
  char getKey();

  /**
   * Runs without the index; a type it cannot finish is returned as a signature of its key, for
   * complete.
   */
  @Nullable PhpType getType(PsiElement element);

  /** The type of a signature of this provider's key (without the "#" and key), with the index available. */
  @Nullable PhpType complete(String expression, Project project);

  Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project);

  /** Whether an empty completion is final (the index is not asked then). */
  default boolean emptyResultIsComplete() {
    // With the default false, an empty result from complete is not final and the index is still
    // asked.
    return false;
  }

  /** Whether this provider adds to the index's own resolution of its key instead of replacing it. */
  default boolean interceptsNativeSignature() {
    // With the default false, the provider's resolution of its key is used instead of the index's.
    return false;
  }
}
