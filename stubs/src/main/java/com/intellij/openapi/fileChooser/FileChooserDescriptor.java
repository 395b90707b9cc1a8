// Stand-in for the platform's FileChooserDescriptor: what a file chooser lets the user pick (files, folders, one or
// several, by extension or file type) and its title.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

public class FileChooserDescriptor {
  private final boolean myChooseFiles;
  private final boolean myChooseFolders;
  private final boolean myChooseJars;
  private final boolean myChooseJarsAsFiles;
  private final boolean myChooseJarContents;
  private final boolean myChooseMultiple;
  private String myTitle = "";
  private String myDescription = "";
  private String myExtension;
  private FileType myFileType;
  private com.intellij.openapi.util.Condition<? super VirtualFile> myFileFilter;

  public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars, boolean chooseJarsAsFiles,
                               boolean chooseJarContents, boolean chooseMultiple) {
    myChooseFiles = chooseFiles;
    myChooseFolders = chooseFolders;
    myChooseJars = chooseJars;
    myChooseJarsAsFiles = chooseJarsAsFiles;
    myChooseJarContents = chooseJarContents;
    myChooseMultiple = chooseMultiple;
  }

  public boolean isChooseFiles() {
    return myChooseFiles;
  }

  public boolean isChooseFolders() {
    return myChooseFolders;
  }

  public boolean isChooseMultiple() {
    return myChooseMultiple;
  }

  public String getTitle() {
    return myTitle;
  }

  public void setTitle(String title) {
    myTitle = title;
  }

  public FileChooserDescriptor withTitle(String title) {
    setTitle(title);
    return this;
  }

  public String getDescription() {
    return myDescription;
  }

  public FileChooserDescriptor withDescription(String description) {
    myDescription = description;
    return this;
  }

  public FileChooserDescriptor withExtensionFilter(String extension) {
    myExtension = extension;
    return this;
  }

  /** Only files with one of the extensions may be picked (the label names them in the chooser). */
  public FileChooserDescriptor withExtensionFilter(String label, String... extensions) {
    // The label is not shown in this stub. This filter also replaces any condition set earlier by
    // withFileFilter.
    return withFileFilter(file -> java.util.Arrays.stream(extensions).anyMatch(extension -> extension.equalsIgnoreCase(file.getExtension())));
  }

  public FileChooserDescriptor withFileFilter(FileType fileType) {
    myFileType = fileType;
    return this;
  }

  /** Only files the filter accepts may be picked. */
  public FileChooserDescriptor withFileFilter(com.intellij.openapi.util.Condition<? super VirtualFile> filter) {
    myFileFilter = filter;
    return this;
  }

  /** Whether the file may be picked: a folder if folders may be, a file of the right kind if files may be. */
  public boolean isFileSelectable(VirtualFile file) {
    if (file == null) return false;
    if (file.isDirectory()) return myChooseFolders;
    if (!myChooseFiles) return false;
    if (myExtension != null && !myExtension.equalsIgnoreCase(file.getExtension())) return false;
    if (myFileFilter != null && !myFileFilter.value(file)) return false;
    return myFileType == null || myFileType.equals(file.getFileType());
  }
}
