// Stand-in for the platform's OuterLanguageElementType: the type of a leaf that stands, in the tree of a template's
// data language, for a piece of the template language.
package com.intellij.psi.tree;

import com.intellij.lang.Language;

public class OuterLanguageElementType extends IElementType {
  public OuterLanguageElementType(String debugName, Language language) {
    super(debugName, language);
  }
}
