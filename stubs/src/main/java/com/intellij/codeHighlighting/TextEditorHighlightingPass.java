// Stand-in for the platform's TextEditorHighlightingPass: one pass of the highlighting of a file's document: it
// collects its highlights (in the background), then hands them to the editor.
package com.intellij.codeHighlighting;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;

public abstract class TextEditorHighlightingPass {
  protected final Project myProject;
  protected final Document myDocument;
  private int myId;

  protected TextEditorHighlightingPass(Project project, Document document) {
    myProject = project;
    myDocument = document;
  }

  /** A pass after which the intentions pass runs again, where runIntentionPassAfter says (one order here). */
  protected TextEditorHighlightingPass(Project project, Document document, boolean runIntentionPassAfter) {
    this(project, document);
  }

  public abstract void doCollectInformation(ProgressIndicator progress);

  public abstract void doApplyInformationToEditor();

  public EditorColorsScheme getColorsScheme() {
    return EditorColorsManager.getInstance().getGlobalScheme();
  }

  /** The id the pass's factory was registered under. */
  public int getId() {
    return myId;
  }

  public void setId(int id) {
    myId = id;
  }
}
