// Stand-in for the platform's UndoManager: the project's stack of undoable actions reported by the code, and of the
// changes a command made to the documents open in editors (the command processor tells it when a command starts and
// ends); undo takes back the last of them, the document changes in a command "Undo <name>".
package com.intellij.openapi.command.undo;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

@Service(Service.Level.PROJECT)
public final class UndoManager {
  private final Deque<UndoableAction> myUndoStack = new ArrayDeque<>();
  private final Project myProject;
  private Map<Document, String> myTextsBefore;
  private boolean myUndoing;

  public UndoManager(Project project) {
    myProject = project;
  }

  public static UndoManager getInstance(Project project) {
    return project.getService(UndoManager.class);
  }

  public void undoableActionPerformed(UndoableAction action) {
    myUndoStack.push(action);
  }

  /** A command starts: the texts of the documents open in editors are kept. */
  public synchronized void commandStarted() {
    if (myUndoing) return;
    myTextsBefore = new LinkedHashMap<>();
    // Documents marked by UndoUtil.disableUndoFor are recorded here too, unlike the platform,
    // which records no undo for them.
    for (Document document : openDocuments()) myTextsBefore.put(document, document.getText());
  }

  /** The command ended: the documents it changed become one undoable action of its name. */
  public synchronized void commandFinished(String name) {
    Map<Document, String> before = myTextsBefore;
    myTextsBefore = null;
    if (before == null || myUndoing) return;
    for (Document document : openDocuments()) before.remove(document, document.getText());
    if (!before.isEmpty()) myUndoStack.push(new DocumentsChange(name, before));
  }

  /** Undoes the last action reported or command recorded. */
  public void undo(FileEditor editor) {
    // The undone action is dropped and cannot be redone, unlike in the platform.
    UndoableAction action = myUndoStack.poll();
    if (action != null) action.undo();
  }

  /** The documents of the files open in editors, with the changes made through their PSI. */
  private Iterable<Document> openDocuments() {
    PsiDocumentManager documents = PsiDocumentManager.getInstance(myProject);
    Map<Document, Boolean> result = new LinkedHashMap<>();
    for (FileEditor editor : FileEditorManager.getInstance(myProject).getAllEditors()) {
      if (!(editor instanceof TextEditor textEditor)) continue;
      PsiFile file = documents.getPsiFile(textEditor.getEditor().getDocument());
      result.put(file != null ? documents.getDocument(file) : textEditor.getEditor().getDocument(), true);
    }
    return result.keySet();
  }

  /** The texts a command's documents had before it; undone in a command "Undo <name>". */
  private final class DocumentsChange implements UndoableAction {
    private final String myName;
    private final Map<Document, String> myTexts;

    DocumentsChange(String name, Map<Document, String> texts) {
      myName = name;
      myTexts = texts;
    }

    @Override
    public void undo() {
      myUndoing = true;
      try {
        CommandProcessor.getInstance().executeCommand(myProject, () -> ApplicationManager.getApplication().runWriteAction(() -> {
          for (Map.Entry<Document, String> entry : myTexts.entrySet()) {
            entry.getKey().setText(entry.getValue());
            PsiDocumentManager.getInstance(myProject).commitDocument(entry.getKey());
          }
        }), "Undo " + myName, null);
      }
      finally {
        myUndoing = false;
      }
    }

    @Override
    public void redo() {
    }
  }
}
