package com.jetbrains.php.refactoring.move.clazz;

import com.intellij.psi.PsiDirectory;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a class move does: the class, the namespace it goes to, and the file it goes to (none: it stays in its file,
 * or its file stays where it is), as the move dialogs and the copy handler choose it.
 */
public class PhpMoveClassSettings {
  private final @NotNull PhpClass myClass;
  /**
   * Kept as given; nothing here normalizes the name.
   */
  private final @NotNull String myDestinationNamespace;
  /**
   * Null when there is no target file; getBaseDirectory and getFilePath then both return null.
   */
  private final @Nullable PhpFileCreationInfo myNewFileConfiguration;
  private final boolean myScopeContainsMultipleClasses;
  private final boolean myExtractClassOptionEnabled;

  /**
   * No file configuration: the class stays in its file's place.
   */
  public PhpMoveClassSettings(@NotNull PhpClass clazz, @NotNull String destinationNamespace,
                              boolean scopeContainsMultipleClasses, boolean extractClassOptionEnabled) {
    this(clazz, destinationNamespace, null, scopeContainsMultipleClasses, extractClassOptionEnabled);
  }

  /**
   * The two flags are stored as given; this class checks no combination of them.
   */
  public PhpMoveClassSettings(@NotNull PhpClass clazz, @NotNull String destinationNamespace,
                              @Nullable PhpFileCreationInfo newFileConfiguration,
                              boolean scopeContainsMultipleClasses, boolean extractClassOptionEnabled) {
    myClass = clazz;
    myDestinationNamespace = destinationNamespace;
    myNewFileConfiguration = newFileConfiguration;
    myScopeContainsMultipleClasses = scopeContainsMultipleClasses;
    myExtractClassOptionEnabled = extractClassOptionEnabled;
  }

  public @NotNull PhpClass getClassForRefactoring() {
    return myClass;
  }

  public @NotNull String getDestinationNamespace() {
    return myDestinationNamespace;
  }

  /** The class's file holds other classes or functions, which stay. */
  public boolean isScopeContainsMultipleClasses() {
    return myScopeContainsMultipleClasses;
  }

  /** The class goes to a file of its own. */
  public boolean isExtractClassOptionEnabled() {
    return myExtractClassOptionEnabled;
  }

  /** The existing directory the target file's path starts from; null when the class stays in its file's place. */
  public @Nullable PsiDirectory getBaseDirectory() {
    return myNewFileConfiguration == null ? null : myNewFileConfiguration.getBaseDirectory();
  }

  /** The target file's path relative to the base directory, with its name; null when the class stays in its file's place. */
  public @Nullable String getFilePath() {
    return myNewFileConfiguration == null ? null : myNewFileConfiguration.getRelativePath();
  }
}
