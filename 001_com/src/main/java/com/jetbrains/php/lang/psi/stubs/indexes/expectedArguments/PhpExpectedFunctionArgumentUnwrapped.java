package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * An expected argument that stands for a group of values (the constants of a class, the values of a
 * constant array): the index keeps it as it is, and it is expanded against the project when read.
 */
public interface PhpExpectedFunctionArgumentUnwrapped {
  @NotNull Collection<PhpExpectedFunctionArgument> getArguments(@NotNull Project project);
}
