package com.jetbrains.php.refactoring.move.namespace;

import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import org.jetbrains.annotations.NotNull;

/**
 * A declaration that moves together with a namespace (another declaration of it, or of a child namespace): the name it
 * gets and the directory its file is suggested to go to.
 */
public class PhpMoveNamespaceData {
  private final @NotNull PhpNamespace myNamespace;
  private final @NotNull String myNewNamespaceName;
  /**
   * Not final: this is the one field that changes. The related-namespaces dialog sets it to the
   * user's edited, trimmed text on OK, before it works out which files move.
   */
  private @NotNull String myDirectory;

  public PhpMoveNamespaceData(@NotNull PhpNamespace namespace, @NotNull String newNamespaceName, @NotNull String directory) {
    myNamespace = namespace;
    myNewNamespaceName = newNamespaceName;
    myDirectory = directory;
  }

  public @NotNull PhpNamespace getNamespace() {
    return myNamespace;
  }

  public @NotNull String getNewNamespaceName() {
    return myNewNamespaceName;
  }

  public @NotNull String getDirectory() {
    return myDirectory;
  }

  /**
   * The value is stored as given. Trimming is up to the caller.
   */
  public void setDirectory(@NotNull String directory) {
    myDirectory = directory;
  }
}
