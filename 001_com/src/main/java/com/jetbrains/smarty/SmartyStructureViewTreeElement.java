/*
 * Supplies the nodes of the Smarty structure view. A file node lists its top-level tags that
 * report themselves as functions, and a tag node lists its direct child tags that do the same, so
 * nesting in the view follows nesting in the tree. Labels come from the tag or file name, and
 * icons come from the element kind.
 */
package com.jetbrains.smarty;

import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.structureView.impl.common.PsiTreeElementBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.PlatformIcons;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.smarty.lang.psi.SmartyCompositeElement;
import com.jetbrains.smarty.lang.psi.SmartyTag;

import icons.PhpIcons;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class SmartyStructureViewTreeElement extends PsiTreeElementBase<PsiElement> {
    protected SmartyStructureViewTreeElement(final PsiElement psiElement) {
        super(psiElement);
    }

    @Override
    @NotNull
    public Collection<StructureViewTreeElement> getChildrenBase() {
        final PsiElement element = getElement();

        // File level: walks the file's children from the first tag onward and keeps only function
        // tags. For example, children [text, tag A (function), text, tag B (not a function), tag C
        // (function)] give A and C, in document order.
        if (element instanceof SmartyFile) {
            final SmartyCompositeElement firstChildTag = (SmartyCompositeElement) PsiTreeUtil.getChildOfType(element, SmartyTag.class);
            final Collection<StructureViewTreeElement> tags = new LinkedList<>();

            if (firstChildTag != null) {
                PsiElement nextSibling = firstChildTag;
                do {
                    if (nextSibling instanceof SmartyTag && ((SmartyTag) nextSibling).isFunction()) {
                        tags.add(new SmartyStructureViewTreeElement(nextSibling));
                    }
                } while ((nextSibling = nextSibling.getNextSibling()) != null);
            }
            return tags;
        }

        if (element instanceof SmartyTag) {
            // The tag's whole subtree is scanned, but the parent check keeps only the function
            // tags directly under this tag; deeper ones appear under their own parent's node.
            return makeCollection(PsiTreeUtil.collectElements(
                element,
                currentElement -> currentElement instanceof SmartyTag && ((SmartyTag) currentElement).isFunction() && currentElement.getParent() == element
            ));
        }

        // Any other element has no children in the view.
        return new LinkedList<>();
    }

    private static Collection<StructureViewTreeElement> makeCollection(final PsiElement[] tags) {
        // A null array gives an empty list rather than an exception.
        if (tags == null) {
            return Collections.emptyList();
        }

        return ContainerUtil.map(
            tags,
            SmartyStructureViewTreeElement::new
        );
    }

    @Override
    public String getPresentableText() {
        final PsiElement element = getElement();

        if (element instanceof SmartyTag) {
            return ((SmartyTag) element).getName();
        }

        if (element instanceof SmartyFile) {
            return ((SmartyFile) element).getName();
        }

        // Elements that are neither tags nor files get an empty label.
        return "";
    }

    @Override
    public Icon getIcon(final boolean open) {
        final PsiElement element = getElement();

        if (element instanceof SmartyFile) {
            return PhpIcons.SmartyFileIcon;
        } else if (element instanceof SmartyTag) {
            return PlatformIcons.XML_TAG_ICON;
        }

        // Anything else uses the base class's icon.
        return super.getIcon(open);
    }
}
