/*
 * The base PSI of PhpDoc tags: a typed PhpDoc element that exposes its name as a String, as a
 * CharSequence and as an AST node, plus its value text. Its doc type is simply its own type.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;

import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpDocTag.
 */
public interface PhpDocTag extends PhpDocPsiElement, PhpTypedElement {
  /** The type the tag gives. */
  @Override
  default @NotNull PhpType getDocType() { return getType(); }

  /**
   * A shared empty array for results that hold no tags.
   */
  PhpDocTag[] EMPTY_ARRAY = new PhpDocTag[0];

  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpDocTag;

  /** The tag's name with its "@", e.g. "@param". */
  @NotNull String getName();

  /**
   * May be null, unlike getName and getNameCS.
   */
  @Nullable ASTNode getNameNode();

  @NotNull CharSequence getNameCS();

  /**
   * The tag's value text, never null.
   */
  @NotNull String getTagValue();
}
