// Stand-in for the platform's EditorImpl: an editor over a document, with its caret, selection and a plain Swing component.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorSettings;
import com.intellij.openapi.editor.FoldingModel;
import com.intellij.openapi.editor.ScrollingModel;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.util.HashMap;
import java.util.Map;

public class EditorImpl extends UserDataHolderBase implements EditorEx {
  private final Document myDocument;
  private final Project myProject;
  private final CaretModel myCaretModel = new CaretModel(this);
  private final SelectionModel mySelectionModel = new SelectionModel(this);
  private final ScrollingModel myScrollingModel = new ScrollingModel();
  private final MarkupModel myMarkupModel;
  private final FoldingModel myFoldingModel = new FoldingModel(this);
  private JComponent myComponent;
  /**
   * This delegate overrides only attributes, and a null scheme fails on the first lookup. The
   * platform's delegate takes null to mean the global scheme.
   */
  private final EditorColorsScheme myColorsScheme = createBoundColorSchemeDelegate(EditorColorsManager.getInstance().getGlobalScheme());
  private EditorHighlighter myHighlighter;
  private final EditorSettings mySettings = new EditorSettings();
  private final com.intellij.openapi.editor.EditorKind myKind;
  private final com.intellij.openapi.editor.ex.EditorGutterComponentEx myGutter = new com.intellij.openapi.editor.ex.EditorGutterComponentEx();

  public EditorImpl(Document document, Project project) {
    this(document, project, com.intellij.openapi.editor.EditorKind.UNTYPED);
  }

  public EditorImpl(Document document, Project project, com.intellij.openapi.editor.EditorKind kind) {
    myDocument = document;
    myProject = project;
    myKind = kind;
    myMarkupModel = new MarkupModel(document);
  }

  /** What the editor was made for. */
  public com.intellij.openapi.editor.EditorKind getEditorKind() {
    return myKind;
  }

  @Override
  public com.intellij.openapi.editor.ex.EditorGutterComponentEx getGutterComponentEx() {
    return myGutter;
  }

  @Override
  public Document getDocument() {
    // as on the platform, the document shows the changes made through its file's PSI
    com.intellij.psi.PsiDocumentManager documents = myProject == null ? null : com.intellij.psi.PsiDocumentManager.getInstance(myProject);
    com.intellij.psi.PsiFile file = documents == null ? null : documents.getPsiFile(myDocument);
    if (file != null) documents.getDocument(file);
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
  public EditorColorsScheme getColorsScheme() {
    return myColorsScheme;
  }

  @Override
  public EditorColorsScheme createBoundColorSchemeDelegate(EditorColorsScheme customGlobalScheme) {
    return new EditorColorsScheme() {
      private final Map<TextAttributesKey, TextAttributes> myOwn = new HashMap<>();

      @Override
      public TextAttributes getAttributes(TextAttributesKey key) {
        TextAttributes own = myOwn.get(key);
        return own != null ? own : customGlobalScheme.getAttributes(key);
      }

      @Override
      public void setAttributes(TextAttributesKey key, TextAttributes attributes) {
        myOwn.put(key, attributes);
      }
    };
  }

  @Override
  public EditorHighlighter getHighlighter() {
    return myHighlighter;
  }

  @Override
  public void setHighlighter(EditorHighlighter highlighter) {
    // A listener is added only on the first call; on each change it hands the highlighter the
    // document's whole text again.
    if (myHighlighter == null) {
      // the highlighter colours the text as it is edited
      myDocument.addDocumentListener(new com.intellij.openapi.editor.event.DocumentListener() {
        @Override
        public void documentChanged(com.intellij.openapi.editor.event.DocumentEvent event) {
          if (myHighlighter != null) myHighlighter.setText(myDocument.getCharsSequence());
        }
      });
    }
    myHighlighter = highlighter;
    highlighter.setEditor(this);
    highlighter.setText(myDocument.getCharsSequence());
  }

  /** The file of the editor's document, if the document belongs to one. */
  @Override
  public VirtualFile getVirtualFile() {
    return FileDocumentManager.getInstance().getFile(myDocument);
  }

  @Override
  public EditorSettings getSettings() {
    return mySettings;
  }

  @Override
  public MarkupModel getMarkupModel() {
    return myMarkupModel;
  }

  @Override
  public JComponent getComponent() {
    // The editor's component is an empty JPanel that paints no text, unlike the platform editor's
    // component.
    if (myComponent == null) myComponent = new JPanel();
    return myComponent;
  }
}
