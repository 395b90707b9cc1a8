// Stand-in for the platform's RangeMarkerImpl: a range of a DocumentImpl, moved by the document on each edit.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.util.UserDataHolderBase;

public class RangeMarkerImpl extends UserDataHolderBase implements RangeMarker {
  private final DocumentImpl myDocument;
  private int myStart;
  private int myEnd;
  private boolean myValid = true;
  private boolean myGreedyToLeft;
  private boolean myGreedyToRight;

  RangeMarkerImpl(DocumentImpl document, int start, int end) {
    if (start < 0 || end < start || end > document.getTextLength()) {
      throw new IllegalArgumentException("Invalid range " + start + ".." + end + " in a document of " + document.getTextLength());
    }
    myDocument = document;
    myStart = start;
    myEnd = end;
  }

  /** The text at [offset, offset + oldLength) became newLength chars long. */
  void changed(int offset, int oldLength, int newLength) {
    int oldEnd = offset + oldLength;
    int shift = newLength - oldLength;
    boolean insertion = oldLength == 0;
    if (oldEnd < myStart || oldEnd == myStart && !(insertion && myGreedyToLeft && myStart != myEnd) && !(insertion && myStart == myEnd && myGreedyToRight)) {
      myStart += shift;
      myEnd += shift;
    }
    else if (offset > myEnd || offset == myEnd && !(insertion && myGreedyToRight)) {
      return;
    }
    else if (offset <= myStart && oldEnd >= myEnd && (offset < myStart || oldEnd > myEnd)) {
      myValid = false;
      myDocument.removeRangeMarker(this);
    }
    else {
      myEnd = oldEnd >= myEnd ? offset + newLength : myEnd + shift;
      myStart = Math.min(myStart, offset);
    }
  }

  @Override
  public Document getDocument() {
    return myDocument;
  }

  @Override
  public int getStartOffset() {
    return myStart;
  }

  @Override
  public int getEndOffset() {
    return myEnd;
  }

  @Override
  public boolean isValid() {
    return myValid;
  }

  @Override
  public void dispose() {
    myValid = false;
    myDocument.removeRangeMarker(this);
  }

  @Override
  public void setGreedyToLeft(boolean greedy) {
    myGreedyToLeft = greedy;
  }

  @Override
  public void setGreedyToRight(boolean greedy) {
    myGreedyToRight = greedy;
  }
}
