// Stand-in for the platform's EditorImpl: an editor over a document, with its caret, selection and a plain Swing component.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.FoldingModel;
import com.intellij.openapi.editor.ScrollingModel;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class EditorImpl extends UserDataHolderBase implements Editor {
  private final Document myDocument;
  private final Project myProject;
  private final CaretModel myCaretModel = new CaretModel(this);
  private final SelectionModel mySelectionModel = new SelectionModel(this);
  private final ScrollingModel myScrollingModel = new ScrollingModel();
  private final MarkupModel myMarkupModel;
  private final FoldingModel myFoldingModel = new FoldingModel(this);
  private JComponent myComponent;

  public EditorImpl(Document document, Project project) {
    myDocument = document;
    myProject = project;
    myMarkupModel = new MarkupModel(document);
  }

  @Override
  public Document getDocument() {
    return myDocument;
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public CaretModel getCaretModel() {
    return myCaretModel;
  }

  @Override
  public SelectionModel getSelectionModel() {
    return mySelectionModel;
  }

  @Override
  public ScrollingModel getScrollingModel() {
    return myScrollingModel;
  }

  @Override
  public FoldingModel getFoldingModel() {
    return myFoldingModel;
  }

  @Override
  public MarkupModel getMarkupModel() {
    return myMarkupModel;
  }

  @Override
  public JComponent getComponent() {
    if (myComponent == null) myComponent = new JPanel();
    return myComponent;
  }
}
