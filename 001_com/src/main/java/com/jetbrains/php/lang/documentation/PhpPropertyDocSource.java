/*
 * Supplies documentation for a property declared by a property tag in a class doc comment.
 * getDescription scans that comment's property tags and returns the value of the first tag whose
 * property child text equals "$" followed by the element's name.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocPropertyTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPropertyDocSource extends PhpClassMemberDocSource {

  PhpDocProperty myProperty;

  public PhpPropertyDocSource(PhpDocProperty element, boolean isGenerationForRenderedDoc) {
    super(element, isGenerationForRenderedDoc);
    myProperty = element;
  }


  @NotNull
  @Override
  public String getDescription() {
    final PhpDocComment docComment = myProperty.getDocComment();
    if (docComment == null) return "";
    List<PhpDocPropertyTag> propertyTags = docComment.getPropertyTags();
    // A property named foo is compared against the tag text "$foo", so the dollar sign is added
    // here.
    String propertyName = "$" + myProperty.getName();

    // The first matching tag wins, and later tags with the same name are ignored.
    for (PhpDocTag tag : propertyTags) {
      if (propertyName.equals(getPropertyName(tag))) {
        return PhpDocUtil.getTagValue(tag, myIsGenerationForRenderedDoc);
      }
    }

    // With no matching tag, the description is empty rather than null.
    return "";
  }

  @Nullable
  private static String getPropertyName(PsiElement tag) {
    // A tag without a property child yields null, which never equals the name.
    final PsiElement nameDefinition = PhpPsiUtil.getChildOfType(tag, PhpDocStubElementTypes.phpDocProperty);
    if (nameDefinition != null)
      return nameDefinition.getText();

    return null;
  }
}
