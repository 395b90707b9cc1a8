/*
 * Defines a read-only file type for Composer log content, bound to ComposerLogLanguage and shared
 * as the single INSTANCE. belongsToMe asks the FileTypeRegistry whether a file has this type. The
 * nested FileWritingAccessProvider uses that check to refuse write requests for such files and to
 * report them as not potentially writable.
 */
package com.jetbrains.php.composer.actions.log;

import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.WritingAccessProvider;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.actions.log.lang.ComposerLogLanguage;

import icons.PhpIcons;

import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class ComposerLogFileType extends LanguageFileType {
  /**
   * The private constructor makes this the only instance, so belongsToMe can compare against it.
   */
  public static final ComposerLogFileType INSTANCE = new ComposerLogFileType();

  private ComposerLogFileType() {
    super(ComposerLogLanguage.INSTANCE);
  }

  @Override
  public @NotNull String getName() {
    return "Composer Log";
  }

  @Override
  public @NotNull String getDescription() {
    return PhpBundle.message("filetype.composer.log.description");
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "composerLog";
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.Composer;
  }

  /**
   * Returns true unconditionally, marking every file of this type as read-only.
   */
  @Override
  public boolean isReadOnly() {
    return true;
  }

  /**
   * Decided by the registry's type mapping for the file, not by inspecting the file's contents.
   */
  public static boolean belongsToMe(@NotNull VirtualFile file) {
    return FileTypeRegistry.getInstance().isFileOfType(file, INSTANCE);
  }

  /**
   * Keeps editors from writing to log files even when the underlying file could be written.
   */
  public static final class FileWritingAccessProvider extends WritingAccessProvider {
    @Override
    public @NotNull Collection<VirtualFile> requestWriting(@NotNull Collection<? extends VirtualFile> files) {
      // Starts empty, so a request that contains no log files denies nothing.
      SmartList<VirtualFile> deniedFiles = new SmartList<>();
      for (VirtualFile file : files) {
        if (belongsToMe(file)) {
          deniedFiles.add(file);
        }
      }
      return deniedFiles;
    }

    @Override
    public boolean isPotentiallyWritable(@NotNull VirtualFile file) {
      // Log files are never offered as writable; every other file is left to other providers.
      return !belongsToMe(file);
    }
  }
}
