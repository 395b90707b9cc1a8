package com.jetbrains.php.refactoring.move.namespace;

import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * What a namespace move does, as the move-namespace dialog chose it: the declarations of the namespace, its new name,
 * and where files move (old file path to the file to create).
 */
public class PhpMoveNamespaceSettings {
  private final @NotNull String myNewNamespace;
  private final @NotNull Collection<PhpNamespace> myDeclarations;
  /**
   * The key is the file's path as it is now. The value describes the file to create for it.
   */
  private final @NotNull Map<String, PhpFileCreationInfo> myPathMappings;

  /**
   * Both collections are kept as given, not copied, so later changes by the caller show through
   * the getters.
   */
  public PhpMoveNamespaceSettings(@NotNull String newNamespace, @NotNull Collection<PhpNamespace> declarations,
                                  @NotNull Map<String, PhpFileCreationInfo> pathMappings) {
    myNewNamespace = newNamespace;
    myDeclarations = declarations;
    myPathMappings = pathMappings;
  }

  public @NotNull String getNewNamespace() {
    return myNewNamespace;
  }

  public @NotNull Collection<PhpNamespace> getDeclarations() {
    return myDeclarations;
  }

  public @NotNull Map<String, PhpFileCreationInfo> getPathMappings() {
    return myPathMappings;
  }
}
