package com.jetbrains.php.profiler;

import com.intellij.openapi.fileTypes.FileType;
import com.jetbrains.php.PhpIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * The type of the in-memory file a profiler snapshot view is opened on; its content is the model stored on the file,
 * not text.
 */
public final class ProfilerSnapshotFileType implements FileType {
  /**
   * This is the only instance, and the private constructor keeps it so.
   */
  public static final ProfilerSnapshotFileType INSTANCE = new ProfilerSnapshotFileType();

  private ProfilerSnapshotFileType() {
  }

  @Override
  public @NotNull String getName() {
    return "PHP Profiler Snapshot";
  }

  @Override
  public @NotNull String getDescription() {
    return getName();
  }

  @Override
  public @NotNull String getDefaultExtension() {
    // There is no extension, so a snapshot's file is given this type rather than matched by name.
    return "";
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.PHP_FILE;
  }

  @Override
  public boolean isBinary() {
    // Binary, so the file is not handled as text.
    return true;
  }

  @Override
  public boolean isReadOnly() {
    return true;
  }
}
