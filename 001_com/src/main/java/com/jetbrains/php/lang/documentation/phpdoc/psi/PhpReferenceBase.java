package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A name in code or in PhpDoc that refers to a declaration by a possibly qualified name
 * ("A\B\c"): its name, the namespace part written before it, and its FQN.
 */
public interface PhpReferenceBase<T extends PsiElement> extends PhpPsiElement {
  /**
   * Null when the reference has no name.
   */
  @Nullable String getName();

  @Nullable ASTNode getNameNode();

  /** The namespace part written before the name ("A\B\" for "A\B\c"), empty when there is none. */
  @NotNull String getImmediateNamespaceName();

  /**
   * May be null; callers must check it before resolving.
   */
  @Nullable String getFQN();

  /** Whether the name starts with a backslash. */
  default boolean isAbsolute() {
    // Goes by the element's own text, so "\A\c" is absolute and "A\c" is not.
    return getText().startsWith("\\");
  }
}
