/*
 * Reports methods, fields and class constants declared without a visibility keyword, and offers to
 * add public. There are two detection paths. In the first, a modifier list with no visibility or
 * var token reports its parent method, or else the field or constant that follows it. In the
 * second, a field whose parent has no modifier list child is reported directly, except constants
 * below PHP 7.1. Problems sit on the name identifier, so the fix climbs to the declaration,
 * inserts a public modifier list at the right anchor, then unblocks the document and reformats the
 * enclosing element.
 */
package com.jetbrains.php.lang.inspections.psr12;

import com.intellij.codeInspection.CleanupLocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClassConstantType;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpMissingVisibilityInspection extends PhpInspection implements CleanupLocalInspectionTool {

  /**
   * var counts as a visibility here, so a field declared with var is not reported.
   */
  TokenSet visibilityModifiers = TokenSet.orSet(PhpTokenTypes.tsVISIBILITY_MODIFIERS, TokenSet.create(PhpTokenTypes.kwVAR));
  private static final PhpAddPublicQuickFix QUICK_FIX = PhpAddPublicQuickFix.createInstance();

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpModifierList(PhpModifierList modifierList) {
        // Only direct child tokens of the modifier list node are examined.
        if (ArrayUtil.isEmpty(modifierList.getNode().getChildren(visibilityModifiers))) {
          final PsiElement parent = modifierList.getParent();
          if (parent instanceof Method) {
            registerProblem((PhpNamedElement) parent);
          } else {
            // When the list's parent is not a method, the declaration is looked for as the next
            // non-whitespace sibling after the list.
            final PsiElement siblingIgnoreWhitespace = PhpPsiUtil.getNextSiblingIgnoreWhitespace(modifierList, true);
            if (siblingIgnoreWhitespace instanceof Field || siblingIgnoreWhitespace instanceof Constant) {
              registerProblem((PhpNamedElement)siblingIgnoreWhitespace);
            }
          }
        }
      }

      @Override
      public void visitPhpField(Field field) {
        // This path covers fields whose parent has no modifier list child at all, which the
        // modifier-list visit above never reaches.
        if (PhpPsiUtil.getChildByCondition(field.getParent(), PhpModifierList.INSTANCEOF) == null) {
          // class constants can have a visibility only since PHP 7.1
          if (field.isConstant() && !PhpProjectConfigurationFacade.getInstance(field.getProject()).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP710)) {
            return;
          }
          registerProblem(field);
        }
      }

      // Elements without a name identifier are skipped; the fix relies on the identifier's parent
      // being the declaration.
      private void registerProblem(final PhpNamedElement element) {
        final PsiElement identifier = element.getNameIdentifier();
        if (identifier != null) {
          holder.registerProblem(identifier,
                                 PhpBundle.message("inspection.message.psr.missing.visibility.definition"),
                                 QUICK_FIX);
        }
      }
    };
  }

  private static final class PhpAddPublicQuickFix extends PsiUpdateModCommandQuickFix {
    /**
     * The fix holds no state, so this single static instance serves every registration.
     */
    private static final PhpAddPublicQuickFix INSTANCE = new PhpAddPublicQuickFix();

    @Override
    public @NotNull @Nls(capitalization = Nls.Capitalization.Sentence) String getFamilyName() {
      return PhpBundle.message("psr.12.add.public.visibility");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement psiElement, @NotNull ModPsiUpdater updater) {
      // psiElement is the reported name identifier; its parent is the declaration that needs the
      // modifier.
      final PsiElement element = psiElement.getParent();
      PsiElement anchor = element;
      // For a class constant, the anchor moves back to the previous non-whitespace sibling, and
      // one more step if that sibling is a constant type, so public lands ahead of the type.
      if (PhpPsiUtil.isOfType(element, PhpStubElementTypes.CLASS_CONST)) {
        anchor = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(element, true);
      }
      if (anchor instanceof PhpClassConstantType) {
        anchor = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(anchor, true);
      }
      // The modifier list is inserted into the declaration's parent, before the computed anchor.
      element.getParent().addBefore(PhpPsiElementFactory.createModifierList(project, PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC),
                                    anchor);
      final PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
      final PsiFile file = psiElement.getContainingFile();
      if (file != null) {
        final Document document = file.getViewProvider().getDocument();
        if (document != null) {
          // Pending PSI changes are flushed to the document before reformatting, and reformatting
          // runs only if the parent is still valid.
          documentManager.doPostponedOperationsAndUnblockDocument(document);
          PsiElement parent = element.getParent();
          if (parent.isValid()) {
            CodeStyleManager.getInstance(project).reformat(parent);
          }
        }
      }
    }


    private static PhpAddPublicQuickFix createInstance() {
      return INSTANCE;
    }
  }
}
