/*
 * Quick fix that copies the PHPDoc comment of an overridden or inherited member onto the class
 * member containing the flagged element. getBaseDocComment walks the super members through
 * PhpClassHierarchyUtils and keeps the first comment it finds. applyFix copies that comment and
 * hands it to addDocCommentForElement. That method places it before the anchor chosen by the
 * PHPDoc-block generation action's handler.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.actions.generation.PhpGeneratePhpDocBlocksAction;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAddDocCommentFromBaseQuickFix implements LocalQuickFix {
  public static final PhpAddDocCommentFromBaseQuickFix INSTANCE = new PhpAddDocCommentFromBaseQuickFix();

  /**
   * Returns null for anything that is not a PhpClassMember, null included, and also when no super
   * member carries a doc comment; the callback keeps the walk going only while the result is still
   * null.
   */
  @Nullable
  static PhpDocComment getBaseDocComment(final PsiElement element) {
    if (!(element instanceof PhpClassMember)) {
      return null;
    }

    final Ref<PhpDocComment> res = new Ref<>();
    PhpClassHierarchyUtils.processSuperMembers((PhpClassMember)element, (classMember, subClass, baseClass) -> {
      res.set(classMember.getDocComment());
      // stop at the first super member that has a doc comment
      return res.isNull();
    });

    return res.get();
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return PhpBundle.message("intention.family.name.copy.phpdoc.from.parent");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement element = descriptor.getPsiElement();
    final PhpClassMember classMember = PhpPsiUtil.getParentOfClass(element, PhpClassMember.class);

    // classMember is null when the flagged element has no enclosing member; getBaseDocComment then
    // returns null and nothing is inserted.
    final PhpDocComment docComment = PhpAddDocCommentFromBaseQuickFix.getBaseDocComment(classMember);
    if (docComment != null) {
      // A copy is inserted so the base member keeps its own comment node in place.
      final PsiElement docCommentCopy = docComment.copy();
      assert docCommentCopy instanceof PhpDocComment : "A copy of PSI element is expected to be PhpDocComment";
      addDocCommentForElement(classMember, ((PhpDocComment)docCommentCopy));
    }
  }

  /**
   * Public and static so other code can place an existing comment by the same anchor rule.
   */
  public static void addDocCommentForElement(PsiElement psiElement, PhpDocComment docComment) {
    final PsiElement anchorElement =
      PhpGeneratePhpDocBlocksAction.PhpGeneratePhpDocBlocksActionHandler.getBeforeElement(psiElement);

    // When the handler finds no anchor, the comment is silently dropped.
    if (anchorElement != null) {
      PhpCodeEditUtil.insertDocCommentBeforeAndGetTextRange(anchorElement, docComment);
    }
  }
}
