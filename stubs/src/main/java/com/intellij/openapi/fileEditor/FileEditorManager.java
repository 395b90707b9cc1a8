// Stand-in for the platform's FileEditorManager: the project's open editors. The host shows no editor windows: a text
// editor opened on a file (with no window) becomes the selected one; no other kind of editor opens. A file opened with
// openFile stays open in its text editor, which the project's daemon highlights.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class FileEditorManager {
  private static final java.util.Map<Project, FileEditorManager> INSTANCES = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

  private final java.util.List<FileEditor> myOpenEditors = new java.util.concurrent.CopyOnWriteArrayList<>();
  private Editor mySelectedTextEditor;
  private Project myProject;

  public static FileEditorManager getInstance(Project project) {
    return INSTANCES.computeIfAbsent(project, p -> {
      FileEditorManager manager = new FileEditorManager();
      manager.myProject = p;
      return manager;
    });
  }

  public Project getProject() {
    return myProject;
  }

  public Editor getSelectedTextEditor() {
    return mySelectedTextEditor;
  }

  /** The selected text editor; with [lockFree] it may be asked from any thread. */
  public Editor getSelectedTextEditor(boolean lockFree) {
    return getSelectedTextEditor();
  }

  /** Opens the file in a text editor (over its document, the caret at the descriptor's offset), selects it and returns it. */
  public Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
    Project project = descriptor.getProject();
    com.intellij.psi.PsiFile file = com.intellij.psi.PsiManager.getInstance(project).findFile(descriptor.getFile());
    com.intellij.openapi.editor.Document document = file != null ? com.intellij.psi.PsiDocumentManager.getInstance(project).getDocument(file)
                                                                 : FileDocumentManager.getInstance().getDocument(descriptor.getFile());
    Editor editor = com.intellij.openapi.editor.EditorFactory.getInstance().createEditor(document, project, com.intellij.openapi.editor.EditorKind.MAIN_EDITOR);
    editor.getCaretModel().moveToOffset(Math.max(0, Math.min(descriptor.getOffset(), document.getTextLength())));
    mySelectedTextEditor = editor;
    return editor;
  }

  /** Opens the descriptor's file in a text editor at its offset, as openTextEditor, and returns that editor's file editor. */
  public java.util.List<FileEditor> openEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
    return java.util.List.of(textEditor(openTextEditor(descriptor, focusEditor), descriptor.getFile()));
  }

  private static TextEditor textEditor(Editor editor, VirtualFile file) {
    return new TextEditor() {
      @Override
      public Editor getEditor() {
        return editor;
      }

      @Override
      public VirtualFile getFile() {
        return file;
      }
    };
  }

  /** The files open in editors (none). */
  public VirtualFile[] getOpenFiles() {
    // Always empty in this stub, even after openFile; the platform returns every open file.
    return VirtualFile.EMPTY_ARRAY;
  }

  /** Closes the file's editors (none are open). */
  public void closeFile(VirtualFile file) {
  }

  /** Opens the file in a text editor, or selects the one it is open in, and returns the file's editors. */
  public FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
    java.util.List<FileEditor> open = getEditorList(file);
    if (!open.isEmpty()) {
      mySelectedTextEditor = ((TextEditor)open.get(0)).getEditor();
      return open.toArray(new FileEditor[0]);
    }
    Editor editor = openTextEditor(new OpenFileDescriptor(myProject, file), focusEditor);
    // Unlike the platform, no fileOpened or selectionChanged event is published on the file editor
    // topic here.
    myOpenEditors.add(textEditor(editor, file));
    com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl.getInstanceEx(myProject).editorOpened(editor);
    return getEditorList(file).toArray(new FileEditor[0]);
  }

  /** The editors of the files opened with openFile. */
  public FileEditor[] getAllEditors() {
    return myOpenEditors.toArray(new FileEditor[0]);
  }

  /** The file's editors. */
  public java.util.List<FileEditor> getEditorList(VirtualFile file) {
    return myOpenEditors.stream().filter(editor -> file.equals(editor.getFile())).toList();
  }
}
