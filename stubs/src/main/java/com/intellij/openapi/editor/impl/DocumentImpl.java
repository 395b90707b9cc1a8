// Stand-in for the platform's DocumentImpl: a document held in a StringBuilder.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.UserDataHolderBase;

import java.util.ArrayList;
import java.util.List;

public class DocumentImpl extends UserDataHolderBase implements Document {
  private final StringBuilder myText;
  private long myModificationStamp;
  private final List<RangeMarkerImpl> myRangeMarkers = new ArrayList<>();
  private final List<DocumentListener> myListeners = new ArrayList<>();

  public DocumentImpl(CharSequence text) {
    myText = new StringBuilder(text);
  }

  @Override
  public CharSequence getCharsSequence() {
    // This returns the live builder, so the sequence changes with later edits. The platform's
    // DocumentImpl hands out an immutable snapshot instead.
    return myText;
  }

  @Override
  public String getText() {
    return myText.toString();
  }

  @Override
  public int getLineCount() {
    int count = 1;
    for (int i = 0; i < myText.length(); i++) {
      if (myText.charAt(i) == '\n') count++;
    }
    return count;
  }

  @Override
  public int getLineNumber(int offset) {
    int line = 0;
    for (int i = 0; i < offset && i < myText.length(); i++) {
      if (myText.charAt(i) == '\n') line++;
    }
    return line;
  }

  @Override
  public int getLineStartOffset(int line) {
    int offset = 0;
    for (int l = 0; l < line; l++) {
      int next = myText.indexOf("\n", offset);
      if (next < 0) throw new IndexOutOfBoundsException("No line " + line);
      offset = next + 1;
    }
    return offset;
  }

  @Override
  public int getLineEndOffset(int line) {
    int end = myText.indexOf("\n", getLineStartOffset(line));
    return end < 0 ? myText.length() : end;
  }

  @Override
  public void insertString(int offset, CharSequence s) {
    replaceString(offset, offset, s);
  }

  @Override
  public void deleteString(int startOffset, int endOffset) {
    replaceString(startOffset, endOffset, "");
  }

  @Override
  public void replaceString(int startOffset, int endOffset, CharSequence s) {
    // The stub never asks for write access and does not reject '\r' in the new text. The
    // platform's DocumentImpl requires a write action for edits and refuses '\r' unless made to
    // accept it.
    DocumentEvent event = new DocumentEvent(this, startOffset, myText.substring(startOffset, endOffset), s.toString());
    for (DocumentListener listener : new ArrayList<>(myListeners)) listener.beforeDocumentChange(event);
    myText.replace(startOffset, endOffset, s.toString());
    changed(startOffset, endOffset - startOffset, s.length());
    for (DocumentListener listener : new ArrayList<>(myListeners)) listener.documentChanged(event);
  }

  @Override
  public void setText(CharSequence text) {
    replaceString(0, myText.length(), text);
  }

  @Override
  public long getModificationStamp() {
    return myModificationStamp;
  }

  @Override
  public RangeMarker createRangeMarker(int startOffset, int endOffset) {
    RangeMarkerImpl marker = new RangeMarkerImpl(this, startOffset, endOffset);
    myRangeMarkers.add(marker);
    return marker;
  }

  @Override
  public void addDocumentListener(DocumentListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void removeDocumentListener(DocumentListener listener) {
    myListeners.remove(listener);
  }

  void removeRangeMarker(RangeMarkerImpl marker) {
    myRangeMarkers.remove(marker);
  }

  private void changed(int offset, int oldLength, int newLength) {
    // The stamp just counts edits, starting from 0. The platform's DocumentImpl stamps each change
    // with a time counter.
    myModificationStamp++;
    for (RangeMarkerImpl marker : new ArrayList<>(myRangeMarkers)) {
      marker.changed(offset, oldLength, newLength);
    }
  }
}
