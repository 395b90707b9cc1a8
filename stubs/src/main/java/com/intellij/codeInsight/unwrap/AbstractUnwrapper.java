// Stand-in for the platform's AbstractUnwrapper: an unwrapper run with a context that either only records the code to
// keep (to show it) or, effective, moves it out of the construct and deletes the construct.
package com.intellij.codeInsight.unwrap;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractUnwrapper<C extends AbstractUnwrapper.AbstractContext> implements Unwrapper {
  private final String myDescription;

  protected AbstractUnwrapper(String description) {
    myDescription = description;
  }

  @Override
  public String getDescription(PsiElement element) {
    return myDescription;
  }

  @Override
  public PsiElement collectAffectedElements(PsiElement element, List<? super PsiElement> toExtract) {
    C context = createContext();
    doUnwrap(element, context);
    toExtract.addAll(context.myElementsToExtract);
    return element;
  }

  @Override
  public List<PsiElement> unwrap(Editor editor, PsiElement element) throws IncorrectOperationException {
    C context = createContext();
    context.myIsEffective = true;
    doUnwrap(element, context);
    return context.myElementsToExtract;
  }

  protected abstract void doUnwrap(PsiElement element, C context) throws IncorrectOperationException;

  protected abstract C createContext();

  public abstract static class AbstractContext {
    protected final List<PsiElement> myElementsToExtract = new ArrayList<>();
    protected boolean myIsEffective;

    /** The siblings first..last are kept: effective, they are copied before the anchor. */
    protected void extract(PsiElement first, PsiElement last, PsiElement anchor) {
      // Whitespace at either end of first..last is kept here; the platform's unwrapper trims it
      // before extracting.
      for (PsiElement e = first; e != null; e = e.getNextSibling()) {
        myElementsToExtract.add(myIsEffective ? anchor.getParent().addBefore(e, anchor) : e);
        if (e == last) break;
      }
    }

    public void delete(PsiElement element) {
      if (myIsEffective) element.delete();
    }

    public boolean isEffective() {
      return myIsEffective;
    }

    public List<PsiElement> getElementsToExtract() {
      return myElementsToExtract;
    }
  }
}
