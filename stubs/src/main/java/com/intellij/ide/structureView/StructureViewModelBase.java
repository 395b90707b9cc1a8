// Stand-in for the platform's StructureViewModelBase: the structure model of a PSI file from its root node; the node the
// caret is in is the innermost element of the suitable classes around the caret.
package com.intellij.ide.structureView;

import com.intellij.ide.util.treeView.smartTree.Sorter;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class StructureViewModelBase implements StructureViewModel {
  private final PsiFile myPsiFile;
  private final Editor myEditor;
  private final StructureViewTreeElement myRoot;
  private Sorter[] mySorters = new Sorter[0];
  private Class<?>[] mySuitableClasses = new Class<?>[0];

  public StructureViewModelBase(PsiFile psiFile, Editor editor, StructureViewTreeElement root) {
    myPsiFile = psiFile;
    myEditor = editor;
    myRoot = root;
  }

  public StructureViewModelBase(PsiFile psiFile, StructureViewTreeElement root) {
    this(psiFile, null, root);
  }

  public StructureViewModelBase withSorters(Sorter... sorters) {
    mySorters = sorters;
    return this;
  }

  public StructureViewModelBase withSuitableClasses(Class<?>... suitableClasses) {
    mySuitableClasses = suitableClasses;
    return this;
  }

  public PsiFile getPsiFile() {
    return myPsiFile;
  }

  public Editor getEditor() {
    return myEditor;
  }

  @Override
  public StructureViewTreeElement getRoot() {
    return myRoot;
  }

  @Override
  public Sorter[] getSorters() {
    return mySorters;
  }

  protected boolean isSuitable(PsiElement element) {
    for (Class<?> suitable : mySuitableClasses) {
      if (suitable.isInstance(element)) return true;
    }
    return false;
  }

  @Override
  public Object getCurrentEditorElement() {
    if (myEditor == null) return null;
    PsiElement element = myPsiFile.findElementAt(myEditor.getCaretModel().getOffset());
    for (; element != null && element != myPsiFile; element = element.getParent()) {
      if (isSuitable(element)) return element;
    }
    return myPsiFile;
  }
}
