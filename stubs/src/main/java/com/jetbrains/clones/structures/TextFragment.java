// Stand-in for the clones framework's TextFragment: a range of a file's text.
package com.jetbrains.clones.structures;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;

public final class TextFragment {
  private final VirtualFile myFile;
  private final TextRange myRange;

  public TextFragment(VirtualFile file, TextRange range) {
    myFile = file;
    myRange = range;
  }

  public VirtualFile getFile() {
    return myFile;
  }

  public TextRange getRange() {
    return myRange;
  }
}
