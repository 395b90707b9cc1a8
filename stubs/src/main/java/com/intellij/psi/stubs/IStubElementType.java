// Stand-in for the platform's IStubElementType: an element type whose nodes get stubs.
package com.intellij.psi.stubs;

import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

/**
 * Unlike the platform class, no stub, PSI or serializer methods.
 */
public abstract class IStubElementType<StubT extends StubElement<?>, PsiT extends PsiElement> extends IElementType {
  public IStubElementType(String debugName, Language language) {
    super(debugName, language);
  }
}
