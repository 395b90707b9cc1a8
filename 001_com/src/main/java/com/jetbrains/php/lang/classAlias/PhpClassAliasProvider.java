package com.jetbrains.php.lang.classAlias;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Recognizes calls that declare a class alias (like class_alias()) and reads the alias and the
 * original class from them. Registered as com.jetbrains.php.classAliasProvider.
 */
public interface PhpClassAliasProvider {
  /**
   * The name must match the extension point the plugin descriptor declares.
   */
  ExtensionPointName<PhpClassAliasProvider> EP_NAME = ExtensionPointName.create("com.jetbrains.php.classAliasProvider");

  /** Raised when what the provider recognizes changes, so the alias indexes are built again. */
  int getVersion();

  /** A text that every file with such a declaration contains (files without it are skipped). */
  CharSequence getSearchString();

  /**
   * Checked first; the FQN getters are asked only about calls this accepts.
   */
  boolean isClassAliasDeclaration(@NotNull FunctionReference reference);

  /**
   * A null from either getter sends the lookup on to the next provider.
   */
  @Nullable String getAliasFqn(@NotNull FunctionReference reference);

  @Nullable String getOriginalFqn(@NotNull FunctionReference reference);

  /** The node of the alias name in the call, to navigate to and to rename. */
  @Nullable ASTNode getNameNode(@NotNull FunctionReference reference);

  /** Renames the alias: the name node of its declaration gets the new name. */
  void setName(@NotNull ASTNode nameNode, @NotNull String newName, @NotNull Project project);
}
