// Stand-in for the platform's UnknownFileType: the type of files no registered type claims.
package com.intellij.openapi.fileTypes;

import javax.swing.Icon;

public final class UnknownFileType implements FileType {
  public static final FileType INSTANCE = new UnknownFileType();

  private UnknownFileType() {
  }

  @Override
  public String getName() {
    return "UNKNOWN";
  }

  @Override
  public String getDescription() {
    return "Unknown";
  }

  @Override
  public String getDefaultExtension() {
    return "";
  }

  @Override
  public Icon getIcon() {
    // Null in this stub; the platform gives the unknown file icon.
    return null;
  }

  @Override
  public boolean isBinary() {
    return true;
  }
}
