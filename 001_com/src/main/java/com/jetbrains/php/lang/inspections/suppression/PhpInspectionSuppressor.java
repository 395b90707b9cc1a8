package com.jetbrains.php.lang.inspections.suppression;

import com.intellij.codeInspection.InspectionSuppressor;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.RedundantSuppressionDetector;
import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.codeInspection.SuppressionUtil;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpInspectionSuppressor implements InspectionSuppressor, RedundantSuppressionDetector {

  @Override
  public boolean isSuppressedFor(final @NotNull PsiElement element, final @NotNull String toolId) {
    return PhpSuppressionUtil.isSuppressedFor(element, toolId);
  }

  @Override
  public SuppressQuickFix @NotNull [] getSuppressActions(final @Nullable PsiElement element, final @NotNull String toolId) {
    return PhpSuppressionUtil.getSuppressActions(element, toolId);
  }

  /**
   * Elements that are not doc comments reach PhpSuppressionUtil as null. The ids found are joined
   * with commas, so ids A and B give "A,B".
   */
  @Override
  public @Nullable String getSuppressionIds(@NotNull PsiElement element) {
    return PhpSuppressionUtil.getSuppressionsIds(ObjectUtils.tryCast(element, PhpDocComment.class))
      .collect(Collectors.joining(","));
  }

  @Override
  public @NotNull LocalQuickFix createRemoveRedundantSuppressionFix(@NotNull String toolId) {
    return new RemoveRedundantSuppressionQuickFix(toolId);
  }

  @Override
  public boolean isSuppressionFor(@NotNull PsiElement elementWithSuppression, @NotNull PsiElement place, @NotNull String toolId) {
    // A suppressing element that is not a PHPDoc comment always yields false.
    PhpDocComment docComment = ObjectUtils.tryCast(elementWithSuppression, PhpDocComment.class);
    // This holds when the comment itself names toolId and it is also
    // one of the suppression comments that apply to place.
    return docComment != null && PhpSuppressionUtil.isSuppressedInComment(toolId, docComment) &&
           PhpSuppressionUtil.getAllSuppressionDocComments(place).contains(elementWithSuppression);
  }

  /**
   * Removes the suppression of a single tool id, kept in myToolId, which is used both in the fix's
   * display name and when matching tags.
   */
  private static final class RemoveRedundantSuppressionQuickFix extends PsiUpdateModCommandQuickFix {
    private final String myToolId;

    private RemoveRedundantSuppressionQuickFix(String toolId) {
      myToolId = toolId;
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("remove.redundant.suppression.quick.fix.family.name", myToolId);
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // Walks up from the element to its enclosing doc comment; if there is none, the fix does
      // nothing.
      PhpDocComment docComment = PhpPsiUtil.getParentOfClass(element, false, PhpDocComment.class);
      if (docComment == null) return;
      if (PhpDocUtil.hasOnlyNoInspectionTag(docComment)) {
        docComment.delete();
      }
      else {
        PhpDocTag docTag = ContainerUtil.find(
          docComment.getTagElementsByName("@noinspection"),
          tag -> SuppressionUtil.isInspectionToolIdMentioned(PhpSuppressionUtil.getInspectionIdsList(tag), myToolId)
        );
        assert docTag != null;
        // A leading asterisk just before the tag, skipping whitespace, means the tag starts a
        // later line of the comment rather than sitting on the first line.
        PsiElement adjacentAsterisk = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(docTag, true);
        if (PhpPsiUtil.isOfType(adjacentAsterisk, PhpDocTokenTypes.DOC_LEADING_ASTERISK)) {
          // this tag is not first, which means that there is an asterisk in the previous line;
          // we must remove this asterisk, otherwise it will remain in the comment and stay
          // between lines after we have deleted tag from it:
          //
          // ```
          // /**
          //   * @contract null -> null
          //   * @noinspection NullPointerExceptionInspection
          //   */
          // ```
          //
          PsiElement whitespaceBeforeAsterisk = adjacentAsterisk.getPrevSibling();
          // Deleting the range from the whitespace before the asterisk through the tag removes the
          // line break, the asterisk and the tag together.
          docComment.deleteChildRange(whitespaceBeforeAsterisk, docTag);
        }
        else {
          // With no leading asterisk before it, only the tag itself is removed.
          docTag.delete();
        }
      }
    }
  }
}
