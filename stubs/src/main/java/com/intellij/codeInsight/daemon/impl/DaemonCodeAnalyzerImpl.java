// Stand-in for the platform's DaemonCodeAnalyzerImpl: the project's highlighting of the files open in editors (opened
// with FileEditorManager.openFile). A moment after a file opens or its document changes, or after a restart, it runs on
// the event thread what the host's highlight command runs (the parse errors the registered error filters let through,
// the annotators of the file's languages) over the open files, keeps each document's highlights and tells the
// listeners of DAEMON_EVENT_TOPIC that it finished, with the editors it analysed.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.idea.HighlightStarter;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.swing.Timer;

@Service(Service.Level.PROJECT)
public final class DaemonCodeAnalyzerImpl extends DaemonCodeAnalyzerEx {
  private static final Logger LOG = Logger.getInstance(DaemonCodeAnalyzerImpl.class);
  /** How long the daemon waits after a change before it analyses (the platform's default auto-reparse delay). */
  private static final int DELAY_MS = 300;

  private final Project myProject;
  private final Map<Document, List<HighlightInfo>> myHighlights = new ConcurrentHashMap<>();
  private final Set<Document> myAnalysed = ConcurrentHashMap.newKeySet();
  private final Set<Document> myWatched = ConcurrentHashMap.newKeySet();
  private final Timer myTimer;

  public DaemonCodeAnalyzerImpl(Project project) {
    super(project);
    myProject = project;
    // In this stub the passes run on the event thread; the platform runs them on background
    // threads.
    myTimer = new Timer(DELAY_MS, e -> runPasses());
    myTimer.setRepeats(false);
  }

  public static DaemonCodeAnalyzerImpl getInstanceEx(Project project) {
    return (DaemonCodeAnalyzerImpl)getInstance(project);
  }

  /** The document's highlights of the last analysis, those of at least the severity given (all for none). */
  public static List<HighlightInfo> getHighlights(Document document, HighlightSeverity minSeverity, Project project) {
    List<HighlightInfo> result = new ArrayList<>();
    for (HighlightInfo info : getInstanceEx(project).myHighlights.getOrDefault(document, List.of())) {
      if (minSeverity == null || info.getSeverity().compareTo(minSeverity) >= 0) result.add(info);
    }
    return result;
  }

  @Override
  public boolean isErrorAnalyzingFinished(PsiFile file) {
    Document document = PsiDocumentManager.getInstance(myProject).getDocument(file);
    return document != null && myAnalysed.contains(document);
  }

  @Override
  public void restart() {
    super.restart();
    myAnalysed.clear();
    myTimer.restart();
  }

  /** An editor opened: its document is analysed now and whenever it changes. */
  public void editorOpened(Editor editor) {
    Document document = editor.getDocument();
    if (myWatched.add(document)) {
      document.addDocumentListener(new DocumentListener() {
        @Override
        public void documentChanged(DocumentEvent event) {
          myAnalysed.remove(document);
          myTimer.restart();
        }
      });
    }
    restart();
  }

  private void runPasses() {
    if (myProject.isDisposed()) return;
    PsiDocumentManager documents = PsiDocumentManager.getInstance(myProject);
    documents.commitAllDocuments();
    List<FileEditor> analysed = new ArrayList<>();
    for (FileEditor editor : FileEditorManager.getInstance(myProject).getAllEditors()) {
      if (!(editor instanceof TextEditor textEditor)) continue;
      Document document = textEditor.getEditor().getDocument();
      PsiFile file = documents.getPsiFile(document);
      if (file == null) continue;
      try {
        myHighlights.put(document, highlight(file));
      }
      catch (RuntimeException e) {
        LOG.warn("Highlighting of " + file.getName() + " failed: " + e);
      }
      myAnalysed.add(document);
      analysed.add(editor);
    }
    myProject.getMessageBus().syncPublisher(DAEMON_EVENT_TOPIC).daemonFinished(analysed);
  }

  private static List<HighlightInfo> highlight(PsiFile file) {
    List<HighlightInfo> result = new ArrayList<>();
    for (PsiErrorElement error : PsiTreeUtil.findChildrenOfType(file, PsiErrorElement.class)) {
      if (HighlightStarter.Companion.isHighlighted(error)) {
        result.add(HighlightInfo.newHighlightInfo(new Type(HighlightSeverity.ERROR, null)).range(error.getTextRange())
                     .descriptionAndTooltip(error.getErrorDescription()).create());
      }
    }
    for (Annotation annotation : HighlightStarter.Companion.annotate(file)) {
      TextAttributesKey key = annotation.getTextAttributes();
      HighlightInfoType type = key != null && key.equals(HighlightInfoType.UNUSED_SYMBOL.getAttributesKey())
                               ? HighlightInfoType.UNUSED_SYMBOL : new Type(annotation.getSeverity(), key);
      result.add(HighlightInfo.newHighlightInfo(type).range(new TextRange(annotation.getStartOffset(), annotation.getEndOffset()))
                   .descriptionAndTooltip(annotation.getMessage()).severity(annotation.getSeverity()).create());
    }
    return result;
  }

  /** The kind of a highlight made from a parse error or an annotation. */
  private record Type(HighlightSeverity getSeverity, TextAttributesKey getAttributesKey) implements HighlightInfoType {
  }
}
