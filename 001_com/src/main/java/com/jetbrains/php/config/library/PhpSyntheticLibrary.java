/*
 * Presents a fixed collection of root files as a named synthetic library with an optional icon.
 * Equality and hash depend only on the roots, so two libraries with the same roots but different
 * names or icons compare equal.
 */
package com.jetbrains.php.config.library;

import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSyntheticLibrary extends SyntheticLibrary implements ItemPresentation {

  private final Collection<VirtualFile> myRoots;
  @NlsSafe private final String myLibraryName;
  @Nullable private final Icon myIcon;

  public PhpSyntheticLibrary(Collection<VirtualFile> roots, @NotNull @NlsSafe String libraryName, @Nullable Icon icon) {
    // The name given to the superclass is the library name with a prefix, e.g. "core" becomes "PHP
    // Lib::core".
    super("PHP Lib::" + libraryName, null);
    myRoots = roots;
    myLibraryName = libraryName;
    myIcon = icon;
  }

  @Override
  public @NotNull Collection<VirtualFile> getSourceRoots() {
    return myRoots;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Exact class comparison, so an instance of a subclass never equals a PhpSyntheticLibrary,
    // even with the same roots.
    if (o == null || o.getClass() != PhpSyntheticLibrary.class) return false;
    return myRoots.equals(((PhpSyntheticLibrary) o).getSourceRoots());
  }

  @Override
  public int hashCode() {
    return myRoots.hashCode();
  }

  @Override
  public @Nullable String getPresentableText() {
    return myLibraryName;
  }

  @Override
  public @Nullable Icon getIcon(boolean unused) {
    return myIcon;
  }
}
