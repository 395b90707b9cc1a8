/*
 * Supplies documentation for a PHP file and titles it with the file's location instead of the
 * inherited title.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.NlsSafe;
import com.jetbrains.php.lang.psi.PhpFile;

import org.jetbrains.annotations.NotNull;

/**
 * Documentation source for PHP files; uses the file location as the title.
 */
public class PhpFileDocSource extends PhpDefaultDocSource {
  private final PhpFile myFile;

  public PhpFileDocSource(PhpFile element, boolean isGenerationForRenderedDoc) {
    super(element, isGenerationForRenderedDoc);
    myFile = element;
  }

  @Override
  @NlsSafe
  public @NotNull String getTitle() {
    final ItemPresentation presentation = myFile.getPresentation();
    // When there is no presentation, or no location string, the inherited title is used instead.
    if (presentation == null) {
      return super.getTitle();
    }
    // For example, a location of src\Util becomes src/Util.
    String title = presentation.getLocationString();
    if (title != null) {
      title = title.replace('\\', '/'); // use / as directory separator
    }
    return title != null ? title : super.getTitle();
  }
}
