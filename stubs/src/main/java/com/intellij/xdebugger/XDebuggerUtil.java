// Stand-in for the platform's XDebuggerUtil: creates source positions in files.
package com.intellij.xdebugger;

import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XDebuggerUtil {
  private static final XDebuggerUtil INSTANCE = new XDebuggerUtil();

  public static XDebuggerUtil getInstance() {
    return INSTANCE;
  }

  @Nullable
  public XSourcePosition createPosition(@Nullable VirtualFile file, int line) {
    if (file == null || line < 0) return null;
    Document document = FileDocumentManager.getInstance().getDocument(file);
    int offset = document != null && line < document.getLineCount() ? document.getLineStartOffset(line) : 0;
    return position(file, line, offset);
  }

  @Nullable
  public XSourcePosition createPositionByOffset(@Nullable VirtualFile file, int offset) {
    if (file == null || offset < 0) return null;
    Document document = FileDocumentManager.getInstance().getDocument(file);
    int line = document != null && offset <= document.getTextLength() ? document.getLineNumber(offset) : 0;
    return position(file, line, offset);
  }

  /**
   * Hands the processor each leaf element of the line in turn, until it answers false.
   */
  public void iterateLine(@NotNull Project project, @NotNull Document document, int line, @NotNull Processor<? super PsiElement> processor) {
    PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(document);
    if (file == null || line < 0 || line >= document.getLineCount()) return;
    int offset = document.getLineStartOffset(line);
    int end = document.getLineEndOffset(line);
    while (offset < end) {
      PsiElement element = file.findElementAt(offset);
      if (element == null) return;
      if (!processor.process(element)) return;
      offset = Math.max(offset + 1, element.getTextRange().getEndOffset());
    }
  }

  /**
   * The element at the offset of the file, or at the first non-blank character of its line when the offset is at a
   * line's start.
   */
  @Nullable
  public PsiElement findContextElement(@NotNull VirtualFile file, int offset, @NotNull Project project, boolean checkXml) {
    // checkXml is ignored in this stub, unlike the platform, which reads it.
    Document document = FileDocumentManager.getInstance().getDocument(file);
    PsiFile psiFile = document == null ? null : PsiDocumentManager.getInstance(project).getPsiFile(document);
    if (psiFile == null || offset < 0) return null;
    CharSequence text = document.getCharsSequence();
    int lineEnd = offset < text.length() ? document.getLineEndOffset(document.getLineNumber(offset)) : offset;
    while (offset < lineEnd && Character.isWhitespace(text.charAt(offset))) offset++;
    return psiFile.findElementAt(offset);
  }

  private static XSourcePosition position(@NotNull VirtualFile file, int line, int offset) {
    return new XSourcePosition() {
      @Override
      public int getLine() {
        return line;
      }

      @Override
      public int getOffset() {
        return offset;
      }

      @Override
      public @NotNull VirtualFile getFile() {
        return file;
      }

      @Override
      public String toString() {
        return file.getPath() + ":" + (line + 1);
      }
    };
  }
}
