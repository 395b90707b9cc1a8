/*
 * Checks that a file named with an upper-case ".PHTML" extension resolves to the PHP file type,
 * while a ".txt" name does not.
 */
package com.jetbrains.php.lang;

import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.PluginTestUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

class PhpFileTypeTest {
  @Test
  void projectFilesWithPhpExtensionsAreOfThePhpFileType(@TempDir Path folder) throws Exception {
    PluginTestUtil.startApplication();
    // The file is written first so the virtual file system can find it, and its upper-case
    // extension must still map to PHP.
    VirtualFile file = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(folder.resolve("index.PHTML"), "<?php echo 1;"));
    assertSame(PhpFileType.INSTANCE, file.getFileType());
    // The negative case goes by the file name alone, with no file on disk.
    assertNotSame(PhpFileType.INSTANCE, FileTypeManager.getInstance().getFileTypeByFileName("notes.txt"));
  }
}
