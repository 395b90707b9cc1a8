// Stand-in for the platform's ConsoleViewImpl: a console holding the text printed to it (and a process's output); each finished line
// goes through the message filters, whose links are kept. The text is the document of the console's editor, made on first use;
// printed text is kept back and flushed into it at once.
package com.intellij.execution.impl;

import com.intellij.execution.filters.CompositeFilter;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConsoleViewImpl extends JPanel implements ConsoleView {
  /** Marks the console's editor with the console it shows. */
  public static final Key<ConsoleViewImpl> CONSOLE_VIEW_IN_EDITOR_VIEW = Key.create("CONSOLE_VIEW_IN_EDITOR_VIEW");
  private final Project myProject;
  private final boolean myViewer;
  protected final List<Filter> predefinedFilters = new ArrayList<>();
  private final List<Filter> myCustomFilters = new ArrayList<>();
  private Editor myEditor;
  private Document myText;
  private final StringBuilder myDeferred = new StringBuilder();
  private final List<Filter.ResultItem> myHyperlinks = new ArrayList<>();
  private int myFilteredUpTo;

  public ConsoleViewImpl(@NotNull Project project, boolean viewer) {
    myProject = project;
    myViewer = viewer;
  }

  /** Makes the console's editor (called once, when the console is first used). */
  @NotNull
  protected com.intellij.openapi.editor.ex.EditorEx doCreateConsoleEditor() {
    return new EditorImpl(new DocumentImpl(""), myProject);
  }

  private synchronized Document document() {
    if (myText == null) {
      myEditor = doCreateConsoleEditor();
      myEditor.putUserData(CONSOLE_VIEW_IN_EDITOR_VIEW, this);
      myText = myEditor.getDocument();
    }
    return myText;
  }

  public Project getProject() {
    return myProject;
  }

  /** The modality the console's updates run under. */
  protected com.intellij.openapi.application.ModalityState getStateForUpdate() {
    return com.intellij.openapi.application.ModalityState.defaultModalityState();
  }

  public boolean isViewer() {
    return myViewer;
  }

  @NotNull
  protected CompositeFilter createCompositeFilter() {
    List<Filter> filters = new ArrayList<>(predefinedFilters);
    // as on the platform, a console of a project also runs the filters the registered providers give for it
    for (com.intellij.execution.filters.ConsoleFilterProvider provider : com.intellij.execution.filters.ConsoleFilterProvider.FILTER_PROVIDERS.getExtensionList()) {
      filters.addAll(List.of(provider.getDefaultFilters(myProject)));
    }
    filters.addAll(myCustomFilters);
    return new CompositeFilter(myProject, filters);
  }

  @Override
  public void print(@NotNull String text, @NotNull ConsoleViewContentType contentType) {
    synchronized (myDeferred) {
      myDeferred.append(text);
    }
    flushDeferredText();
  }

  /** Moves the text kept back into the document, through the filters. */
  public void flushDeferredText() {
    String text;
    synchronized (myDeferred) {
      text = myDeferred.toString();
      myDeferred.setLength(0);
    }
    if (text.isEmpty()) return;
    Document document = document();
    int startLine;
    synchronized (document) {
      startLine = document.getLineNumber(myFilteredUpTo);
      document.insertString(document.getTextLength(), text);
    }
    applyFilters();
    updateFoldings(startLine, document.getLineNumber(document.getTextLength()));
  }

  private void applyFilters() {
    CompositeFilter filter = createCompositeFilter();
    document();
    synchronized (myText) {
      int end;
      String text = myText.getText();
      while ((end = text.indexOf('\n', myFilteredUpTo)) >= 0) {
        String line = text.substring(myFilteredUpTo, end + 1);
        myFilteredUpTo = end + 1;
        Filter.Result result = filter.applyFilter(line, myFilteredUpTo);
        if (result != null) myHyperlinks.addAll(result.getResultItems());
      }
    }
  }

  /**
   * Called after text was printed, with the lines (0-based) it spans.
   */
  protected void updateFoldings(int startLine, int endLine) {
  }

  @NotNull
  public String getText() {
    flushDeferredText();
    synchronized (document()) {
      return myText.getText();
    }
  }

  /**
   * The links the filters found, with their offsets in the text.
   */
  @NotNull
  public List<Filter.ResultItem> getHyperlinks() {
    synchronized (document()) {
      return new ArrayList<>(myHyperlinks);
    }
  }

  @NotNull
  public Editor getEditor() {
    document();
    return myEditor;
  }

  @Override
  public void clear() {
    doClear();
  }

  /** Empties the console. */
  protected void doClear() {
    synchronized (myDeferred) {
      myDeferred.setLength(0);
    }
    synchronized (document()) {
      myText.setText("");
      myHyperlinks.clear();
      myFilteredUpTo = 0;
    }
  }

  @Override
  public void scrollTo(int offset) {
  }

  public void scrollToEnd() {
    scrollTo(document().getTextLength());
  }

  @Override
  public void attachToProcess(@Nullable ProcessHandler processHandler) {
    if (processHandler == null) return;
    processHandler.addProcessListener(new ProcessListener() {
      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        print(event.getText(), ConsoleViewContentType.getConsoleViewType(outputType));
      }
    });
  }

  @Override
  public void addMessageFilter(@NotNull Filter filter) {
    myCustomFilters.add(filter);
  }

  @Override
  public void printHyperlink(@NotNull String hyperlinkText, @Nullable HyperlinkInfo info) {
    int start;
    flushDeferredText();
    synchronized (document()) {
      start = myText.getTextLength();
    }
    print(hyperlinkText, ConsoleViewContentType.NORMAL_OUTPUT);
    synchronized (myText) {
      myHyperlinks.add(new Filter.ResultItem(start, start + hyperlinkText.length(), info));
    }
  }

  @Override
  public JComponent getComponent() {
    return this;
  }

  @Override
  public void dispose() {
  }
}
