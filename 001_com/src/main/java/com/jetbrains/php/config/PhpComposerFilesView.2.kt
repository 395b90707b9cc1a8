package com.jetbrains.php.config

import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile

/**
 * Null file yields an empty string; files outside projectDir, or a null projectDir, fall back to
 * the absolute path.
 */
internal fun getRelativePath(file: VirtualFile?, projectDir: VirtualFile?): @NlsSafe String {
  if (file == null) return ""
  return projectDir?.let { VfsUtilCore.getRelativePath(file, it) }?.let { "<PROJECT_DIR>/$it" } ?: file.path
}
