// Stand-in for the platform's PsiReferenceBase: a reference from an element, by default over its whole text.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;

public abstract class PsiReferenceBase<T extends PsiElement> implements PsiReference {
  protected final T myElement;
  private TextRange myRangeInElement;
  protected boolean mySoft;

  protected PsiReferenceBase(T element) {
    this(element, null, false);
  }

  protected PsiReferenceBase(T element, TextRange rangeInElement) {
    this(element, rangeInElement, false);
  }

  protected PsiReferenceBase(T element, TextRange rangeInElement, boolean soft) {
    myElement = element;
    myRangeInElement = rangeInElement;
    mySoft = soft;
  }

  @Override
  public T getElement() {
    return myElement;
  }

  @Override
  public TextRange getRangeInElement() {
    if (myRangeInElement == null) myRangeInElement = calculateDefaultRangeInElement();
    return myRangeInElement;
  }

  /** The range a reference made without one covers: the element's whole text. */
  protected TextRange calculateDefaultRangeInElement() {
    return TextRange.from(0, myElement.getTextLength());
  }

  public String getValue() {
    return getRangeInElement().substring(myElement.getText());
  }

  @Override
  public String getCanonicalText() {
    return getValue();
  }

  /** Puts the new name in place of the reference's range of the element's text, through the element's manipulator. */
  @Override
  public PsiElement handleElementRename(String newElementName) {
    return ElementManipulators.handleContentChange(myElement, getRangeInElement(), newElementName);
  }

  @Override
  public PsiElement bindToElement(PsiElement element) {
    // This stub throws UnsupportedOperationException, where the platform's base throws
    // IncorrectOperationException.
    throw new UnsupportedOperationException("Binding this reference is not supported");
  }

  @Override
  public boolean isReferenceTo(PsiElement element) {
    return element != null && element.getManager().areElementsEquivalent(resolve(), element);
  }

  @Override
  public boolean isSoft() {
    return mySoft;
  }
}
