/*
 * Supplies documentation for a variable by pairing the resolved named element with the variable at
 * the use site. getVariable finds that variable from a PSI element: the element itself, the parent
 * of a variable token, or the preceding sibling ignoring whitespace. getReturnType prefers the
 * types from the resolved element's doc tags, but only when both sides have the same global type;
 * otherwise it uses the use site's type. The title is the use-site variable's name with a dollar
 * sign, styled as a variable.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.lang.documentation.QuickDocHighlightingHelper;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpVarDocSource extends PhpNamedElementDocSource {
  @NotNull private final Variable myOriginalVariable;

  public PhpVarDocSource(@NotNull PhpNamedElement element, @NotNull Variable originalElement, boolean isGenerationForRenderedDoc) {
    super(element, isGenerationForRenderedDoc);
    myOriginalVariable = originalElement;
  }

  @Nullable
  static Variable getVariable(@NotNull PsiElement element) {
    if (element instanceof Variable) {
      return (Variable)element;
    }
    else if (PhpPsiUtil.isOfType(element, PhpTokenTypes.VARIABLE)) {
      PsiElement parent = element.getParent();
      if (parent instanceof Variable) {
        return (Variable)parent;
      }
    }

    // Fall back to the variable directly preceding the element
    PsiElement prev = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(element, true);
    if (prev instanceof Variable) {
      return (Variable)prev;
    }

    return null;
  }

  @Override
  public String getReturnType() {
    Collection<PhpDocTag> tags = myElement.getDocTags();
    if (tags.isEmpty()) {
      return getReturnType(myOriginalVariable);
    }

    // If the inferred type at the use site differs from the resolved element's type, the tag types
    // would not describe this site, so the site's own type is shown.
    PhpType original = myOriginalVariable.getGlobalType();
    PhpType resolved = myElement.getGlobalType();
    if (!original.equals(resolved)) {
      return getReturnType(myOriginalVariable);
    }

    StringBuilder builder = new StringBuilder();
    // Each tag's type is joined with "|": tags typed int and string give "int|string" once the
    // trailing bar is cut.
    tags.forEach((t) -> {
      appendTypeFromDocTag(builder, t, myIsGenerationForRenderedDoc);
      builder.append("|");
    });
    if (!builder.isEmpty()) {
      // Drops the "|" appended after the last tag.
      builder.setLength(builder.length() - 1);
    }
    return QuickDocHighlightingHelper.wrapWithInlineCodeTag(builder).toString();
  }

  @Override
  public @NlsSafe @NotNull String getTitle() {
    @NlsSafe StringBuilder buf = new StringBuilder();
    // The name comes from the use-site variable, not from the resolved element.
    QuickDocHighlightingHelper.appendStyledSignatureFragment(buf, "$" + myOriginalVariable.getName(), PhpHighlightingData.VAR);
    return buf.toString();
  }

}
