// Stand-in for the platform's IFileElementType: the root node type of a file of a language.
package com.intellij.psi.tree;

import com.intellij.lang.Language;

public class IFileElementType extends ILazyParseableElementType {
  public IFileElementType(Language language) {
    super("FILE", language);
  }

  public IFileElementType(String debugName, Language language) {
    super(debugName, language);
  }

  public IFileElementType(String debugName, Language language, boolean register) {
    super(debugName, language, register);
  }
}
