/*
 * Offers a quick fix that widens the @return tag in the doc comment of the enclosing function. The
 * constructor only stores the declared and new types, and getName renders both as pipe-joined
 * lists for the title. applyFix walks from the problem element to the function, then its doc
 * comment, then its return tag. It replaces that tag with a freshly built one that carries the new
 * type and the old description. If any link in that chain is missing, nothing changes.
 */
package com.jetbrains.php.lang.inspections.quickfix.type;

import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * Widens the @return tag of the function around the problem from its declared type to a wider one
 * (the declared type plus what the function returns), keeping the tag's description.
 */
public class PhpExtendReturnTypeQuickFix extends PsiUpdateModCommandQuickFix {
  private final @NotNull PhpType myDeclaredType;
  private final @NotNull PhpType myNewType;

  public PhpExtendReturnTypeQuickFix(@NotNull PhpType declaredType, @NotNull PhpType newType) {
    myDeclaredType = declaredType;
    myNewType = newType;
  }

  @Override
  public @Nls @NotNull String getName() {
    return PhpBundle.message("quickfix.extend.return.type.name", getDocTypeText(myDeclaredType), getDocTypeText(myNewType));
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("quickfix.extend.return.type.family");
  }

  @Override
  protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    Function function = PhpPsiUtil.getParentOfClass(element, false, Function.class);
    PhpDocComment docComment = function != null ? function.getDocComment() : null;
    PhpDocReturnTag returnTag = docComment != null ? docComment.getReturnTag() : null;
    if (returnTag == null) {
      return;
    }
    // The description is appended after one space, or left out with no trailing space when empty.
    // For two types rendered as int and null and a description "the user", the new tag text is
    // "@return int|null the user".
    String description = returnTag.getTagValue();
    returnTag.replace(PhpPsiElementFactory.createPhpDocTag(project, "@return " + getDocTypeText(myNewType) +
                                                                     (description.isEmpty() ? "" : " " + description)));
  }

  /**
   * Joins every member type of the union with "|", the PHPDoc union form, in the order getTypes
   * yields them; a type with no members gives an empty string.
   */
  private static @NotNull String getDocTypeText(@NotNull PhpType type) {
    return StringUtil.join(type.getTypes(), PhpType::toString, "|");
  }
}
