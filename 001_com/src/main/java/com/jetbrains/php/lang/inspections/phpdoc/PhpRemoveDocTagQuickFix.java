/*
 * Quick fix that removes a PHPDoc tag; when the tag is the comment's only tag of its name, it
 * deletes the whole doc comment instead.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpRemoveDocTagQuickFix extends PsiUpdateModCommandAction<PhpDocTag> {
    private final @Nls String myMessage;

    /**
     * The caller supplies the localized message, which becomes the family name. This lets one
     * class serve several tag names.
     */
    protected PhpRemoveDocTagQuickFix(@NotNull PhpDocTag docTag, @Nls String message) {
        super(docTag);
        myMessage = message;
    }

    @Override
    public @NotNull @Nls(capitalization = Nls.Capitalization.Sentence) String getFamilyName() {
        return myMessage;
    }

    @Override
    protected void invoke(@NotNull ActionContext actionContext, @NotNull PhpDocTag tag, @NotNull ModPsiUpdater updater) {
        remove(tag);
    }

    /**
     * Also callable directly without the mod-command wrapper. A tag with no enclosing
     * PhpDocComment is left untouched.
     */
    public static void remove(PhpDocTag docTag) {
        PhpDocComment comment = PhpPsiUtil.getParentOfClass(docTag, PhpDocComment.class);
        if (comment == null) {
            return;
        }

        // Deleting the whole comment keeps an empty doc block from being left behind after its
        // last tag of this name is removed.
        if (PhpDocUtil.hasOnlyTagWithName(comment, docTag.getName())) {
            comment.delete();
        }
        else {
            docTag.delete();
        }
    }
}
