package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;

/**
 * PSI of PHP: PhpTypedElement.
 */
public interface PhpTypedElement extends PhpPsiElement {
  /**
   * Never null. The defaults below also answer PhpType.EMPTY rather than null when nothing is
   * known.
   */
  @NotNull PhpType getType();

  /** The type the element's doc comment gives; an element with none answers the empty type. */
  default @NotNull PhpType getDocType() { return PhpType.EMPTY; }

  /** The type the element declares in code; an element with none answers the empty type. */
  default @NotNull PhpType getDeclaredType() { return PhpType.EMPTY; }

  /** The type inferred from the element's code; an element that infers none answers the empty type. */
  default @NotNull PhpType getInferredType() { return PhpType.EMPTY; }

  /**
   * The type from getType, made global within the element's project.
   */
  default @NotNull PhpType getGlobalType() { return getType().global(getProject()); }
}
