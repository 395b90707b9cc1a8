// Stand-in for the platform's PsiDocumentManager: the document of each PSI file; committing a document builds
// the file's tree again from the document's text, and a document shows the changes made through the PSI, taking each
// changed part of the text on its own (the java-diff-utils library finds them), so its range markers outside them move.
package com.intellij.psi;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Chunk;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.project.Project;
import com.intellij.psi.impl.source.PsiFileImpl;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

@Service(Service.Level.PROJECT)
public class PsiDocumentManager {
  private final Map<PsiFile, Document> myDocuments = new WeakHashMap<>();
  private final Map<Document, PsiFile> myFiles = new WeakHashMap<>();
  private final Map<Document, String> myCommittedTexts = new WeakHashMap<>();

  private final Project myProject;

  public PsiDocumentManager(Project project) {
    myProject = project;
  }

  public static PsiDocumentManager getInstance(Project project) {
    return project.getService(PsiDocumentManager.class);
  }

  /** The file's document; none for no file (the file of an element taken out of its tree: the platform's holder of such elements has no document) or a binary file (no text). */
  public synchronized Document getDocument(PsiFile file) {
    if (file == null || file instanceof PsiBinaryFile) return null;
    PsiFile original = file.getOriginalFile();
    // Documents are kept per PSI file object in this stub, so a file built again gets a new one;
    // the platform gives a physical file the one document of its virtual file.
    Document document = myDocuments.get(original);
    String text = original.getText();
    if (document == null) {
      document = new DocumentImpl(text);
      myDocuments.put(original, document);
      myFiles.put(document, original);
      myCommittedTexts.put(document, text);
    }
    else if (document.getText().equals(myCommittedTexts.get(document)) && !text.equals(document.getText())) {
      List<AbstractDelta<String>> changes = DiffUtils.diffInline(document.getText(), text).getDeltas();
      for (int i = changes.size() - 1; i >= 0; i--) {
        Chunk<String> old = changes.get(i).getSource();
        int start = old.getPosition();
        String inserted = String.join("", changes.get(i).getTarget().getLines());
        document.replaceString(start, start + String.join("", old.getLines()).length(), inserted);
      }
      myCommittedTexts.put(document, text);
    }
    return document;
  }

  /** The PSI file of a document: one made from a PSI file, or the file a local file's document was read from. */
  public synchronized PsiFile getPsiFile(Document document) {
    PsiFile file = myFiles.get(document);
    if (file != null) return file;
    com.intellij.openapi.vfs.VirtualFile virtualFile = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(document);
    file = virtualFile != null ? PsiManager.getInstance(myProject).findFile(virtualFile) : null;
    if (file != null && !myDocuments.containsKey(file)) {
      myDocuments.put(file, document);
      myFiles.put(document, file);
      myCommittedTexts.put(document, document.getText());
    }
    return file;
  }

  public synchronized void commitDocument(Document document) {
    PsiFile file = myFiles.get(document);
    String text = document.getText();
    if (file instanceof PsiFileImpl && !text.equals(file.getText())) ((PsiFileImpl)file).reparse(text);
    myCommittedTexts.put(document, text);
  }

  public synchronized void commitAllDocuments() {
    for (Document document : myFiles.keySet().toArray(new Document[0])) commitDocument(document);
  }

  /** Whether the document was changed since its file's tree was last built from it. */
  public synchronized boolean isUncommited(Document document) {
    String committed = myCommittedTexts.get(document);
    return committed != null && !committed.equals(document.getText());
  }

  public boolean isCommitted(Document document) {
    return !isUncommited(document);
  }

  /** Never here: PSI changes reach the document when it is asked for, nothing waits to be written. */
  public boolean isDocumentBlockedByPsi(Document document) {
    return false;
  }

  /** Lays out what PSI edits generated in the document's file (the postponed formatting), which the document then shows. */
  public void doPostponedOperationsAndUnblockDocument(Document document) {
    PsiFile file;
    synchronized (this) {
      file = myFiles.get(document);
    }
    if (file != null) com.intellij.psi.impl.source.PostprocessReformattingAspect.getInstance(myProject).doPostponedFormatting(file.getViewProvider());
  }
}
