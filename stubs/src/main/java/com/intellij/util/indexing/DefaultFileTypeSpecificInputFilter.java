// Stand-in for the platform's DefaultFileTypeSpecificInputFilter: accepts the files of the given file types.
package com.intellij.util.indexing;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

public class DefaultFileTypeSpecificInputFilter implements FileBasedIndex.InputFilter {
  private final FileType[] myFileTypes;

  public DefaultFileTypeSpecificInputFilter(FileType... fileTypes) {
    myFileTypes = fileTypes;
  }

  @Override
  public boolean acceptInput(VirtualFile file) {
    for (FileType type : myFileTypes) {
      if (type.equals(file.getFileType())) return true;
    }
    return false;
  }
}
