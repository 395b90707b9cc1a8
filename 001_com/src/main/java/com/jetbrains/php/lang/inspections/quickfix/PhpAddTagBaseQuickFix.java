/*
 * Generic base for quick fixes that insert one PHPDoc tag into an owner's doc comment. Subclasses
 * supply the tag name, the owner and doc comment for the flagged element, and a freshly built tag.
 * `applyFix` copies that tag, with its leading asterisk and preceding line break, into the comment
 * at the spot chosen by `findTagPlace`. It then swaps FQNs for imports and reformats the comment's
 * text range. `findTagPlace` follows the generator's anchor order: it looks for a tag listed after
 * this one, then the last tag of the same name, then the comment end.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpAddTagBaseQuickFix<Owner extends PsiElement> implements LocalQuickFix {
  @Override
  @NotNull
  public String getFamilyName() {
    // The family name is a bundle message parameterised with the subclass's tag name.
    return PhpBundle.message("php.add.tag.base.quick.fix.family.name", getTagName());
  }

  @NotNull
  protected abstract String getTagName();

  @NotNull
  public abstract Owner getOwner(@NotNull PsiElement element);

  @NotNull
  protected abstract PhpDocComment getDocComment(@NotNull PsiElement element);

  @NotNull
  public abstract PsiElement getTag(@NotNull Project project, @NotNull Owner owner, @NotNull PsiElement nameElement);

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getPsiElement();
    PsiFile psiFile = element.getContainingFile();

    Owner owner = getOwner(element);
    PhpDocComment docComment = getDocComment(element);

    PsiElement retTag = getTag(project, owner, element);

    // The built tag sits in a generated comment; its preceding leading asterisk, and the element
    // before that (the line break), are the pieces copied along with it.
    PsiElement star = PhpPsiUtil.findPrevSiblingOfAnyType(retTag, PhpDocTokenTypes.DOC_LEADING_ASTERISK);
    assert star != null;
    PsiElement lineFeed = star.getPrevSibling();

    PsiElement insertAfter = findTagPlace(docComment, owner);
    // If no insertion point is found, the fix returns without touching the comment.
    if (insertAfter == null) return;

    // The anchor's start offset is taken before any edits, so the comment can be found again by
    // offset once the document is synced.
    int offset = insertAfter.getTextRange().getStartOffset();
    PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
    Document document = manager.getDocument(psiFile);

    PsiElement insertedLF = null;
    if (insertAfter instanceof PsiWhiteSpace && !insertAfter.textContains('\n') && lineFeed != null) {
      insertedLF = docComment.addAfter(lineFeed, insertAfter);
    }

    // The order matters: the tag goes after the anchor (or the added break), a line break after
    // the tag, then the asterisk in front of the tag.
    retTag = docComment.addAfter(retTag, insertedLF == null ? insertAfter : insertedLF);
    if (lineFeed != null) docComment.addAfter(lineFeed, retTag);
    docComment.addBefore(star, retTag);

    PhpDocUtil.replaceFqnsWithImports(retTag);

    if (document != null) {
      // Postponed PSI operations are flushed so the document text matches before reformatting by
      // offsets.
      manager.doPostponedOperationsAndUnblockDocument(document);
      // The comment is re-found from the saved offset because the earlier PSI reference may no
      // longer be current.
      PhpDocComment updatedComment = PhpPsiUtil.getParentOfClass(psiFile.findElementAt(offset), PhpDocComment.class);
      if (updatedComment != null) {
        TextRange reformatRange = updatedComment.getTextRange();
        CodeStyleManager.getInstance(project).reformatText(psiFile, reformatRange.getStartOffset(), reformatRange.getEndOffset());
      }
    }
  }

  @Nullable
  private PsiElement findTagPlace(@NotNull PhpDocComment docComment, @NotNull PsiElement function) {
    PsiElement anchor = null;
    Collection<PhpDocCommentGenerator.AnchorInfo> anchorInfoList = PhpDocCommentGenerator.getAnchorInfoList(function);
    boolean afterRetTag = false;
    // Entries before this fix's own tag name are skipped; from the entry after it, each tag name
    // is searched in order, and the first hit becomes the anchor.
    for (PhpDocCommentGenerator.AnchorInfo anchorInfo : anchorInfoList) {
      if (getTagName().equals(anchorInfo.tagName)) {
        afterRetTag = true;
        continue;
      }
      if (!afterRetTag) continue;
      anchor = findAnchorElement(docComment, anchorInfo.tagName);
      if (anchor != null) break;
    }
    if (anchor == null) {
      // For `@method` the `@` is stripped before looking up tags by name; every other name is
      // passed as `getTagName` returns it.
      String tagName = "@method".equals(getTagName()) ? StringUtil.trimStart(getTagName(), "@") : getTagName();
      anchor = ArrayUtil.getLastElement(docComment.getTagElementsByName(tagName));
    }
    if (anchor == null) {
      anchor = PhpPsiUtil.getChildOfType(docComment, PhpDocTokenTypes.DOC_COMMENT_END);
    }
    // When the anchor is a leading asterisk or the comment end, the previous sibling is used
    // instead, so the insertion lands ahead of that token.
    if (PhpPsiUtil.isOfType(anchor, PhpDocTokenTypes.DOC_LEADING_ASTERISK, PhpDocTokenTypes.DOC_COMMENT_END)) {
      anchor = anchor.getPrevSibling();
    }
    return anchor;
  }

  private static PsiElement findAnchorElement(@NotNull PsiElement docComment, @NotNull String anchorText) {
    PsiElement anchor = null;
    String originalText = docComment.getText();
    // This is a plain text search for the first occurrence; a miss (-1) or a match at offset 0
    // leaves the anchor null.
    int anchorPos = originalText.indexOf(anchorText);
    if (anchorPos > 0) {
      // The leaf one character into the match must be a tag-name token; otherwise, for example a
      // hit inside description text, the anchor is dropped.
      anchor = docComment.findElementAt(anchorPos + 1);
      if (PhpPsiUtil.isOfType(anchor, PhpDocTokenTypes.DOC_TAG_NAME)) {
        // From the tag name it steps to the tag, then to the tag's previous sibling, skipping one
        // whitespace node.
        anchor = anchor.getParent();
        if (anchor != null) anchor = anchor.getPrevSibling();
        if (anchor instanceof PsiWhiteSpace) {
          anchor = anchor.getPrevSibling();
        }
      }
      else {
        anchor = null;
      }
    }
    return anchor;
  }
}
