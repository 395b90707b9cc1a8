package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * The PHP interpreters configured (for the application or a project): listing, replacing and adding them, finding one
 * by name or id, and listening for their changes.
 */
public interface PhpInterpretersManager {
  @NotNull
  List<PhpInterpreter> getInterpreters();

  void setInterpreters(@NotNull List<PhpInterpreter> interpreters);

  void addInterpreter(@NotNull PhpInterpreter interpreter);

  /**
   * Interpreters are found either by name or by id. findInterpreterId and findInterpreterName
   * translate between the two.
   */
  @Nullable
  PhpInterpreter findInterpreter(@Nullable String interpreterName);

  @Nullable
  PhpInterpreter findInterpreterById(@Nullable String interpreterId);

  @Nullable
  PhpSdkAdditionalData findInterpreterDataById(@Nullable String interpreterId);

  @Nullable
  String findInterpreterId(@Nullable String interpreterName);

  @Nullable
  String findInterpreterName(@Nullable String interpreterId);

  /**
   * Listeners are added for one project; onInterpretersUpdate receives that project.
   */
  void addListener(@NotNull Project project, @NotNull PhpInterpretersStateListener listener);

  void removeListener(@NotNull Project project, @NotNull PhpInterpretersStateListener listener);
}
