/*
 * Accepts a file for problem highlighting only if it is a regular file, has the PHP file type and
 * is not ignored by the file type manager.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.lang.PhpFileType;

public final class PhpProblemFileHighlightFilter implements Condition<VirtualFile> {
  @Override
  public boolean value(VirtualFile file) {
    FileTypeManager fileTypeManager = FileTypeManager.getInstance();
    // Directories are rejected first, before any file type lookups.
    if (file.isDirectory()) return false;
    if (!FileTypeRegistry.getInstance().isFileOfType(file, PhpFileType.INSTANCE)) return false;
    if (fileTypeManager.isFileIgnored(file)) return false;
    return true;
  }
}
