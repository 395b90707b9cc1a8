package com.jetbrains.php.actions;

import com.jetbrains.php.actions.newClassDataProvider.ClassCreationType;
import com.jetbrains.php.templates.PhpCreateFileFromTemplateDataProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * What a new PHP class is made from: its name, namespace, file and the class it extends and interfaces it implements
 * (the new class dialog's answers, or given values).
 */
public interface PhpNewClassDataProvider extends PhpCreateFileFromTemplateDataProvider {
  @NotNull
  String getClassName();

  @NotNull
  String getNamespaceName();

  /**
   * The extension without its dot; getFilePath adds the dot before it.
   */
  @NotNull
  String getExtension();

  /**
   * The FQN of the class to extend, or null.
   */
  @Nullable
  String getSuperFqn();

  @NotNull
  Collection<String> getInterfaceFqnsToImplement();

  boolean canInheritSuperClasses();

  boolean shouldImplementAbstractMethods();

  /**
   * Replaces all four values; the template name comes from the creation type.
   */
  void setData(String className, ClassCreationType classCreationType, String filename, String namespace);
}
