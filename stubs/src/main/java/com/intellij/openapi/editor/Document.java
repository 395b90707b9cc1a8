// Stand-in for the platform's Document: the editable text of a file, with line numbers.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;

public interface Document extends UserDataHolder {
  default String getText() {
    return getCharsSequence().toString();
  }

  default String getText(TextRange range) {
    return range.substring(getText());
  }

  CharSequence getCharsSequence();

  default CharSequence getImmutableCharSequence() {
    return getText();
  }

  default int getTextLength() {
    return getCharsSequence().length();
  }

  int getLineCount();

  int getLineNumber(int offset);

  int getLineStartOffset(int line);

  int getLineEndOffset(int line);

  /** The length of the line break that ends the line (0 for the last line). */
  default int getLineSeparatorLength(int line) {
    int end = getLineEndOffset(line);
    CharSequence text = getCharsSequence();
    if (end >= text.length()) return 0;
    return text.charAt(end) == '\r' && end + 1 < text.length() && text.charAt(end + 1) == '\n' ? 2 : 1;
  }

  void insertString(int offset, CharSequence s);

  void deleteString(int startOffset, int endOffset);

  void replaceString(int startOffset, int endOffset, CharSequence s);

  void setText(CharSequence text);

  long getModificationStamp();

  RangeMarker createRangeMarker(int startOffset, int endOffset);

  void addDocumentListener(DocumentListener listener);

  /** The listener is removed when the disposable is disposed. */
  default void addDocumentListener(DocumentListener listener, Disposable parentDisposable) {
    addDocumentListener(listener);
    Disposer.register(parentDisposable, () -> removeDocumentListener(listener));
  }

  void removeDocumentListener(DocumentListener listener);

  default RangeMarker createRangeMarker(TextRange range) {
    return createRangeMarker(range.getStartOffset(), range.getEndOffset());
  }

  /**
   * In this stub a document always reports itself writable; the platform's document reports false
   * when it is read-only.
   */
  default boolean isWritable() {
    return true;
  }
}
