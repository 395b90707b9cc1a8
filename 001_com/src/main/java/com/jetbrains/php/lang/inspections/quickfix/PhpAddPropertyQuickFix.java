/*
 * Adds an `@property` tag for an undefined field reference to the class's PHPDoc comment, and
 * creates that comment if the class has none. The instance `doFix` hands off to the static
 * `doFix`, which builds the tag text from the reference's name and type presentation and parses it
 * inside a dummy class snippet. If the comment already has `@property` tags, the new tag goes
 * after the last of them. Otherwise it goes ahead of the first other tag, or before the comment's
 * last child. The caret then moves to the inserted element, and the new or changed comment is
 * reformatted.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInsight.intention.LowPriorityAction;
import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocPropertyTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.PhpUndefinedFieldInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAddPropertyQuickFix extends PhpAddFieldDeclarationQuickFix implements LowPriorityAction {
  @Override
  @NotNull
  public String getName() {
    return PhpUndefinedFieldInspection.ADD_PROPERTY_FIX_NAME;
  }

  @Override
  @NotNull
  public String getFamilyName() {
    return getName();
  }

  @Override
  protected void doFix(@NotNull ModPsiUpdater updater, @NotNull PhpClass klass, @NotNull MemberReference reference, @NotNull PsiElement fieldNameElement) {
    doFix(klass.getProject(), reference, klass, updater);
  }

  public static void doFix(@NotNull Project project, @NotNull MemberReference reference, @NotNull PhpClass klass, @NotNull ModPsiUpdater updater) {
    PhpDocComment comment = klass.getDocComment();
    PsiElement inserted = null;
    PsiElement toReformat = null;
    String fieldDocCommentText = getFieldDocCommentText(project, reference);
    if (comment == null) {
      // The generated text is parsed inside a dummy `class c { }` so the factory returns a real
      // `PhpDocComment`; if it returns null, nothing is inserted and the caret and reformat steps
      // are skipped.
      comment = PhpPsiElementFactory.createFromText(klass.getProject(), PhpDocComment.class, fieldDocCommentText + " class c { }");
      if (comment != null) {
        // Adding before the class's first child makes the new doc comment lead the class element.
        inserted = klass.addBefore(comment, klass.getFirstChild());
        toReformat = inserted;
      }
    } else {
      List<PhpDocPropertyTag> propTags = comment.getPropertyTags();
      // The same generated text is parsed again, this time to pull out the tag itself; the sibling
      // before it, skipping whitespace, is taken as the asterisk that must accompany the copied
      // line.
      PsiElement property = PhpPsiElementFactory.createFromText(klass.getProject(), PhpDocTag.class, fieldDocCommentText + " class c { }");
      assert property != null;
      PsiElement asterisk = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(property, true);
      assert asterisk != null;
      if (propTags.isEmpty()) {
        // The anchor becomes the element just before the first tag, skipping one whitespace node,
        // so the new tag and its asterisk land in front of that tag's line.
        PsiElement anchor = findFirstDocTag(comment);
        if (anchor != null) {
          anchor = anchor.getPrevSibling();
          if (anchor instanceof PsiWhiteSpace) {
            anchor = anchor.getPrevSibling();
          }
        } else {
          // With no tags at all, the insertion point is the comment's last child.
          anchor = comment.getLastChild();
        }
        inserted = comment.addBefore(property, anchor);
        // The asterisk is added before the inserted tag so the new line starts with `*`; the
        // whitespace between pieces is left for the reformat below.
        comment.addBefore(asterisk, inserted);
      } else {
        // New tags follow the last existing `@property`, keeping those tags grouped: the asterisk
        // goes in first, then the tag after it.
        PsiElement lastTag = propTags.get(propTags.size() - 1);
        PsiElement newAsterisk = comment.addAfter(asterisk, lastTag);
        inserted = comment.addAfter(property, newAsterisk);
      }
      toReformat = comment;
    }
    if (inserted != null) {
      updater.moveCaretTo(inserted);
      // Reformat only runs if the element is still valid after the insertions.
      if (toReformat.isValid()) {
        CodeStyleManager.getInstance(project).reformat(toReformat);
      }
    }
  }

  @NotNull
  private static String getFieldDocCommentText(Project project, @NotNull MemberReference reference) {
    String refType = getRefType(project, reference);
    String typeString = !refType.isEmpty() ? refType + " " : "";
    String field = "$" + reference.getName();
    return "/**\n* @property " + typeString + field + "\n*/";
  }

  @NotNull
  private static String getRefType(@NotNull Project project, @NotNull MemberReference ref) {
    // The scope found for `use` statements is passed so the type presentation is resolved against
    // that scope.
    PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(ref);
    return PhpDocUtil.getTypePresentation(project, ref.getType(), scope);
  }

  @Nullable
  private static PsiElement findFirstDocTag(PhpDocComment comment) {
    PsiElement child = comment.getFirstChild();
    if (child == null) return null;

    // Walks the comment's top-level children through the AST and returns the first `phpDocTag`, or
    // null if there is none.
    for (ASTNode childNode = child.getNode(); childNode != null; childNode = childNode.getTreeNext()) {
      if (childNode.getElementType() == PhpDocStubElementTypes.phpDocTag) {
        return childNode.getPsi();
      }
    }
    return null;
  }
}
