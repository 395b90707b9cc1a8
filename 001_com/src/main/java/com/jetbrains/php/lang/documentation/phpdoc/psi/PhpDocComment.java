/*
 * The PSI view of a PhpDoc comment, which is both a PHP PSI element and a platform doc comment.
 * Its accessors find tags by kind or by name, and getStub links it to the stub tree.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiDocCommentBase;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocLinkTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocPropertyTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

/**
 * PSI of PHP: PhpDocComment.
 */
public interface PhpDocComment extends PhpDocPsiElement, PsiDocCommentBase {
  /**
   * Matches exactly the elements that implement this interface, wherever a Condition filter is
   * taken.
   */
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpDocComment;

  @NotNull IElementType getTokenType();

  /**
   * May return null, so callers must check.
   */
  @Nullable PhpDocReturnTag getReturnTag();

  /**
   * The array itself may be null, unlike the never-null array of getMethods.
   */
  PhpDocLinkTag @Nullable [] getLinkTags();

  /**
   * The list is unmodifiable, so copy it before changing it.
   */
  @Unmodifiable @NotNull List<PhpDocParamTag> getParamTags();

  /**
   * Not marked unmodifiable, unlike getParamTags.
   */
  @NotNull List<PhpDocPropertyTag> getPropertyTags();

  PhpDocParamTag getVarTag();

  PhpDocMethod @NotNull [] getMethods();

  /**
   * The result array is never null.
   */
  PhpDocTag @NotNull [] getTagElementsByName(String tagName);

  PhpType[] getExceptionClasses();

  /**
   * Has no nullness annotation, so its null contract is not stated here.
   */
  PsiElement getOwner();

  PhpDocParamTag getParamTagByName(String name);

  boolean hasInheritDocTag();

  /** The comment's stub when it was built from one, else null. */
  @Nullable StubElement<?> getStub();
}
