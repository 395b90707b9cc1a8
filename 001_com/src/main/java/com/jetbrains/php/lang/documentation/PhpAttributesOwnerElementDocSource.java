/*
 * Builds a documentation title for an element whose attributes sit on a separate owner. Each
 * attribute list child of the owner is rendered first, followed by the element's own declaration
 * text. When the owner has no attribute list, the parent title is used unchanged.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xml.util.XmlStringUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpAttributesOwnerElementDocSource extends PhpNamedElementDocSource {

  private final PhpAttributesOwner myAttributesOwner;

  public PhpAttributesOwnerElementDocSource(PhpNamedElement namedElement, PhpAttributesOwner attributesOwner, boolean isGenerationForRenderedDoc) {
    super(namedElement, isGenerationForRenderedDoc);
    myAttributesOwner = attributesOwner;
  }

  @Override
  public @NotNull @NlsSafe String getTitle() {
    List<PhpAttributesList> attributeLists = PhpPsiUtil.getChildren(myAttributesOwner, PhpAttributesList.class::isInstance);

    // The last attribute list marks where the attributes end; if it is null, there were none at
    // all.
    PhpAttributesList lastAttributeList = ContainerUtil.getLastItem(attributeLists);
    if (lastAttributeList != null) {
      StringBuilder sb = new StringBuilder();
      for (PhpAttributesList attributeList : attributeLists) {
        PhpDocUtil.appendAttributeListDoc(sb, attributeList);
      }

      // The non-strict ancestor check finds an anchor only when the attributes lie inside the
      // element itself. For a field, the owner is its parent list, so this is false and the parent
      // title is used.
      final PsiElement anchor = PsiTreeUtil.isAncestor(myElement, lastAttributeList, false)
                                ? PhpPsiUtil.getNextSiblingByCondition(lastAttributeList, ob -> ob instanceof PsiWhiteSpace || ob instanceof PhpDocComment)
                                : null;
      if (anchor != null) {
        // The element text from the anchor's offset in its parent onward is HTML-escaped and
        // appended after the rendered attributes.
        sb.append(XmlStringUtil.escapeString(myElement.getText().substring(anchor.getStartOffsetInParent()), false));
      } else {
        sb.append(super.getTitle());
      }

      return sb.toString();
    }
    return super.getTitle();
  }
}
