// Stand-in for the platform's DocumentImpl: a document held in a StringBuilder.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.util.UserDataHolderBase;

import java.util.ArrayList;
import java.util.List;

public class DocumentImpl extends UserDataHolderBase implements Document {
  private final StringBuilder myText;
  private long myModificationStamp;
  private final List<RangeMarkerImpl> myRangeMarkers = new ArrayList<>();

  public DocumentImpl(CharSequence text) {
    myText = new StringBuilder(text);
  }

  @Override
  public CharSequence getCharsSequence() {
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
    myText.insert(offset, s);
    changed(offset, 0, s.length());
  }

  @Override
  public void deleteString(int startOffset, int endOffset) {
    myText.delete(startOffset, endOffset);
    changed(startOffset, endOffset - startOffset, 0);
  }

  @Override
  public void replaceString(int startOffset, int endOffset, CharSequence s) {
    myText.replace(startOffset, endOffset, s.toString());
    changed(startOffset, endOffset - startOffset, s.length());
  }

  @Override
  public void setText(CharSequence text) {
    int oldLength = myText.length();
    myText.setLength(0);
    myText.append(text);
    changed(0, oldLength, text.length());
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

  void removeRangeMarker(RangeMarkerImpl marker) {
    myRangeMarkers.remove(marker);
  }

  private void changed(int offset, int oldLength, int newLength) {
    myModificationStamp++;
    for (RangeMarkerImpl marker : new ArrayList<>(myRangeMarkers)) {
      marker.changed(offset, oldLength, newLength);
    }
  }
}
