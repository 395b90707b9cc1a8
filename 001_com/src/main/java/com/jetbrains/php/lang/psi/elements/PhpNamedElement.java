/*
 * Declares what named PHP elements share: a name and name node, namespace and fully qualified
 * name, doc comment access, and deprecation and internal flags. The default methods build on the
 * abstract ones. getIcon calls the flag-taking getIcon, getDocTags collects tags from
 * getDocComment, and getGlobalType widens getType with the element's project.
 */
package com.jetbrains.php.lang.psi.elements;

import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.intellij.psi.util.PsiTreeUtil;
import java.util.Collections;
import java.util.Collection;
import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import com.intellij.lang.ASTNode;
import com.intellij.navigation.NavigationItem;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.util.Processor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import javax.swing.Icon;

/**
 * PSI of PHP: PhpNamedElement.
 */
public interface PhpNamedElement extends PhpPsiElement, PsiNameIdentifierOwner, PhpTypedElement, NavigationItem {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpNamedElement;

  @NotNull String getName();

  @Nullable ASTNode getNameNode();

  default @Nullable Icon getIcon() {
    // Passes 0 as the flags to the platform's getIcon.
    return getIcon(0);
  }

  @NotNull CharSequence getNameCS();

  @Nullable PhpDocComment getDocComment();

  void processDocs(Processor<PhpDocComment> processor);

  @NotNull String getFQN();

  @NotNull String getNamespaceName();

  boolean isDeprecated();

  boolean isInternal();

  /** The tags of the element's doc comment. */
  default Collection<PhpDocTag> getDocTags() {
    PhpDocComment docComment = getDocComment();
    // With no doc comment the result is an empty list, not null; otherwise every PhpDocTag under
    // the comment is collected, including nested ones.
    return docComment == null ? Collections.emptyList() : PsiTreeUtil.findChildrenOfType(docComment, PhpDocTag.class);
  }

  default @NotNull PhpType getGlobalType() { return getType().global(getProject()); }
}
