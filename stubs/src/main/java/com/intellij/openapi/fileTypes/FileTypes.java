// Stand-in for the platform's FileTypes: the file types every IDE has.
package com.intellij.openapi.fileTypes;

public interface FileTypes {
  LanguageFileType PLAIN_TEXT = PlainTextFileType.INSTANCE;
  FileType UNKNOWN = UnknownFileType.INSTANCE;
}
