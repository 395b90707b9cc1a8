// Stand-in for the platform's LightVirtualFile: an in-memory file with a name and text.
package com.intellij.testFramework;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.charset.StandardCharsets;

public class LightVirtualFile extends VirtualFile {
  private final String myName;
  private final CharSequence myContent;
  private final FileType myFileType;
  private Language myLanguage;
  private VirtualFile myOriginalFile;
  private final long myTimeStamp = System.currentTimeMillis();

  public LightVirtualFile() {
    this("");
  }

  public LightVirtualFile(String name) {
    this(name, "");
  }

  public LightVirtualFile(String name, CharSequence content) {
    this(name, (FileType)null, content);
  }

  public LightVirtualFile(String name, FileType fileType, CharSequence text) {
    myName = name;
    myFileType = fileType;
    myContent = text;
  }

  public LightVirtualFile(String name, Language language, CharSequence text) {
    this(name, (FileType)null, text);
    myLanguage = language;
  }

  /** The file this in-memory file was made from, if any. */
  public VirtualFile getOriginalFile() {
    return myOriginalFile;
  }

  public void setOriginalFile(VirtualFile originalFile) {
    myOriginalFile = originalFile;
  }

  public Language getLanguage() {
    return myLanguage;
  }

  public CharSequence getContent() {
    return myContent;
  }

  @Override
  public FileType getFileType() {
    return myFileType != null ? myFileType : super.getFileType();
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public String getPath() {
    return "/" + myName;
  }

  @Override
  public boolean isDirectory() {
    return false;
  }

  @Override
  public boolean isValid() {
    // Always true in this stub; the platform's LightVirtualFile keeps a validity flag that
    // setValid can clear.
    return true;
  }

  @Override
  public boolean isWritable() {
    return true;
  }

  @Override
  public VirtualFile getParent() {
    return null;
  }

  @Override
  public VirtualFile[] getChildren() {
    return EMPTY_ARRAY;
  }

  @Override
  public byte[] contentsToByteArray() {
    // Always encoded as UTF-8 here, whereas the platform class encodes with the file's charset.
    return myContent.toString().getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public long getTimeStamp() {
    return myTimeStamp;
  }

  @Override
  public long getLength() {
    return contentsToByteArray().length;
  }
}
