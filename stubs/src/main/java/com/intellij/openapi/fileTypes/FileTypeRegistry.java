// Stand-in for the platform's FileTypeRegistry: answers which file type a file name is of.
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class FileTypeRegistry {
  public static FileTypeRegistry getInstance() {
    return FileTypeManager.getInstance();
  }

  public abstract FileType getFileTypeByFileName(String fileName);

  public abstract FileType getFileTypeByExtension(String extension);

  public abstract FileType[] getRegisteredFileTypes();

  public abstract FileType findFileTypeByName(String fileTypeName);

  public boolean isFileOfType(VirtualFile file, FileType type) {
    return file.getFileType() == type;
  }
}
