/*
 * Reports @covers and @uses doc tags whose reference has a particular token shape, and marks that
 * reference as deprecated for PHPUnit 10. The visitor filters first by tag name, then by the
 * tokens of the first PhpDocRef child, then by where the tag's doc comment belongs. It registers
 * the problem on the reference itself.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import org.jetbrains.annotations.NotNull;

public final class PhpUnitCoversByAccessModifierIsDeprecatedInspection extends PhpInspection {
    @Override
    public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new PhpElementVisitor() {

            @Override
            public void visitPhpDocTag(PhpDocTag tag) {

                String tagName = tag.getName();
                if (!"@covers".equals(tagName) && !"@uses".equals(tagName)) return;

                // Only the first PhpDocRef child is examined; a tag without one is skipped.
                PhpDocRef docRef = PhpPsiUtil.getChildByCondition(tag, PhpDocRef.class::isInstance);

                if (docRef == null || !isPhpUnitCoversByAccessRef(docRef)) return;

                // isInsidePhpUnitClass returns true when the owner is not in a root test class, so
                // problems are registered only for tags whose owner lies in such a class.
                if (isInsidePhpUnitClass(tag)) return;

                holder.registerProblem(docRef, PhpBundle.message("phpunit.10.won.t.support.classname.annotations"),
                        ProblemHighlightType.LIKE_DEPRECATED);
            }
        };
    }

    private static boolean isInsidePhpUnitClass(PhpDocTag tag) {
        PhpDocComment docComment = PhpPsiUtil.getParentOfClass(tag, PhpDocComment.class);
        PsiElement owner = docComment != null ? docComment.getOwner() : null;
        // The class is found from the doc comment's owner rather than the tag, so a comment placed
        // before a test method finds that method's class.
        PhpClass containingClass = PhpPsiUtil.getParentOfClass(owner, false, PhpClass.class);
        if (containingClass != null && PhpUnitUtil.extendsRootTestClass(containingClass)) {
            return false;
        }
        return true;
    }

    private static boolean isPhpUnitCoversByAccessRef(PhpDocRef e) {
        // All three token checks must hold: a DOC_STATIC child, a DOC_LAB token immediately after
        // it, and a DOC_RAB token as the reference's last child.
        PsiElement docStatic = PhpPsiUtil.getChildOfType(e, PhpDocTokenTypes.DOC_STATIC);
        return docStatic != null && PhpPsiUtil.isOfType(docStatic.getNextSibling(), PhpDocTokenTypes.DOC_LAB) &&
                PhpPsiUtil.isOfType(e.getLastChild(), PhpDocTokenTypes.DOC_RAB) ;
    }
}
