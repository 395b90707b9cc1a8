package com.jetbrains.php.injection;

import com.intellij.injected.editor.InjectedFileChangesHandler;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.util.PhpStringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries the text of an injected fragment's editor back into the PHP string literals it is made of: each shred gets
 * the text between its prefix and suffix, escaped for its literal's quotes.
 */
final class PhpInjectedFileChangesHandler implements InjectedFileChangesHandler {
  private final List<? extends PsiLanguageInjectionHost.Shred> myShreds;
  private final Editor myHostEditor;
  private final Document myNewDocument;
  private final PsiFile myInjectedFile;

  PhpInjectedFileChangesHandler(List<? extends PsiLanguageInjectionHost.Shred> shreds, Editor hostEditor, Document newDocument,
                                PsiFile injectedFile) {
    myShreds = shreds;
    myHostEditor = hostEditor;
    myNewDocument = newDocument;
    myInjectedFile = injectedFile;
  }

  @Override
  public void commitToOriginal(DocumentEvent e) {
    String text = myNewDocument.getText();
    List<String> parts = new ArrayList<>();
    int start = 0;
    for (int i = 0; i < myShreds.size(); i++) {
      PsiLanguageInjectionHost.Shred shred = myShreds.get(i);
      start += shred.getPrefix().length();
      int end;
      if (i == myShreds.size() - 1) {
        end = text.length() - shred.getSuffix().length();
      }
      else {
        // the text between two shreds (this one's suffix and the next one's prefix) stays as it is and separates them;
        // with none between them this shred keeps its length
        String between = shred.getSuffix() + myShreds.get(i + 1).getPrefix();
        end = between.isEmpty() ? start + shred.getRangeInsideHost().getLength() : text.indexOf(between, start);
      }
      // If the separator was edited away, indexOf gives -1. Math.max then makes this shred empty
      // and keeps start from moving back.
      parts.add(text.substring(start, Math.max(start, end)));
      start = Math.max(start, end) + shred.getSuffix().length();
    }
    Document hostDocument = myHostEditor.getDocument();
    Project project = myShreds.get(0).getHost().getProject();
    WriteCommandAction.runWriteCommandAction(project, () -> {
      // from the last shred back, so the offsets of the ones before stay as they are
      for (int i = myShreds.size() - 1; i >= 0; i--) {
        PsiLanguageInjectionHost host = myShreds.get(i).getHost();
        TextRange range = myShreds.get(i).getRangeInsideHost().shiftRight(host.getTextRange().getStartOffset());
        hostDocument.replaceString(range.getStartOffset(), range.getEndOffset(), escape(host, parts.get(i)));
      }
      // Committing keeps the PSI of the host file in step with the edited document.
      PsiDocumentManager.getInstance(project).commitDocument(hostDocument);
    });
  }

  private static String escape(PsiLanguageInjectionHost host, String text) {
    // Heredoc text is written as it is. Other literals are escaped for their single or double
    // quotes.
    if (host instanceof StringLiteralExpression literal && !literal.isHeredoc()) {
      return PhpStringUtil.escapeText(text, literal.isSingleQuote());
    }
    return text;
  }

  @Override
  public boolean isValid() {
    return myInjectedFile.isValid() && myShreds.stream().allMatch(shred -> shred.getHost().isValid());
  }
}
