// Stand-in for the platform's PsiElement: an element of a file's program structure, most often wrapping an AST node.
package com.intellij.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;

import javax.swing.Icon;

/**
 * Declares the element interface; its defaults build text checks, references and context from the
 * abstract getters.
 */
public interface PsiElement extends UserDataHolder, Iconable {
  PsiElement[] EMPTY_ARRAY = new PsiElement[0];

  Project getProject();

  Language getLanguage();

  PsiManager getManager();

  PsiElement[] getChildren();

  PsiElement getParent();

  PsiElement getFirstChild();

  PsiElement getLastChild();

  PsiElement getNextSibling();

  PsiElement getPrevSibling();

  PsiFile getContainingFile();

  TextRange getTextRange();

  int getStartOffsetInParent();

  default TextRange getTextRangeInParent() {
    return TextRange.from(getStartOffsetInParent(), getTextLength());
  }

  int getTextLength();

  PsiElement findElementAt(int offset);

  PsiReference findReferenceAt(int offset);

  int getTextOffset();

  String getText();

  default char[] textToCharArray() {
    return getText().toCharArray();
  }

  default PsiElement getNavigationElement() {
    return this;
  }

  default PsiElement getOriginalElement() {
    return this;
  }

  default boolean textMatches(CharSequence text) {
    return getText().contentEquals(text);
  }

  default boolean textMatches(PsiElement element) {
    return getText().equals(element.getText());
  }

  boolean textContains(char c);

  void accept(PsiElementVisitor visitor);

  void acceptChildren(PsiElementVisitor visitor);

  PsiElement copy();

  PsiElement add(PsiElement element);

  PsiElement addBefore(PsiElement element, PsiElement anchor);

  PsiElement addAfter(PsiElement element, PsiElement anchor);

  PsiElement addRange(PsiElement first, PsiElement last);

  PsiElement addRangeBefore(PsiElement first, PsiElement last, PsiElement anchor);

  PsiElement addRangeAfter(PsiElement first, PsiElement last, PsiElement anchor);

  void delete();

  void deleteChildRange(PsiElement first, PsiElement last);

  PsiElement replace(PsiElement newElement);

  boolean isValid();

  /**
   * Always true in this stub, unlike the platform, where an element answers by whether its file
   * can be written.
   */
  default boolean isWritable() {
    return true;
  }

  default PsiReference getReference() {
    return null;
  }

  default PsiReference[] getReferences() {
    PsiReference reference = getReference();
    return reference == null ? PsiReference.EMPTY_ARRAY : new PsiReference[]{reference};
  }

  <T> T getCopyableUserData(Key<T> key);

  <T> void putCopyableUserData(Key<T> key, T value);

  default PsiElement getContext() {
    return getParent();
  }

  boolean isPhysical();

  default SearchScope getUseScope() {
    return GlobalSearchScope.allScope(getProject());
  }

  ASTNode getNode();

  default boolean isEquivalentTo(PsiElement another) {
    return this == another;
  }

  @Override
  Icon getIcon(int flags);

  @Override
  String toString();
}
