package com.jetbrains.php.lang.inspections.reference.elements;

import com.intellij.codeInspection.reference.RefElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * A node of the PHP reference graph for a declaration.
 */
public interface PhpRefElement extends PhpRefEntity {
  /**
   * Nullable, so callers must handle a node without a PSI element.
   */
  @Nullable
  PhpPsiElement getPhpElement();

  boolean wasCalled();

  boolean isTraversed();

  /**
   * True for the declarations whose references are built by walking their code (all but parameters and namespaces).
   */
  default boolean isTraversable() {
    // The test is by type, so any subtype of PhpRefParameter or PhpRefNamespace is also left out
    // unless it overrides this.
    return !(this instanceof PhpRefParameter) && !(this instanceof PhpRefNamespace);
  }

  /**
   * True for a declaration of a built-in library.
   */
  boolean isFromCommon();

  /**
   * The nodes named in this declaration's doc comment.
   */
  @NotNull
  Collection<RefElement> getPhpDocReferences();
}
