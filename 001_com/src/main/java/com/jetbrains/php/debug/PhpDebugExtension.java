/*
 * Contract that a PHP debugger integration implements. It covers the integration's id and display
 * name, run-configuration options for a source path and interpreter, and servers that accept
 * incoming debug connections. It also supplies the connection manager and driver used for
 * debugging. getDebugEnv and getDebugQuery return environment variables and a query string built
 * for a given session id, with a flag for profiling.
 */
package com.jetbrains.php.debug;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.util.QueryString;
import com.jetbrains.php.util.connection.PhpConnectionInitCallback;
import com.jetbrains.php.util.connection.PhpIncomingDebugConnectionServer;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PhpDebugExtension {
  @NotNull
  String getId();

  @NotNull
  String getName();

  @NotNull
  List<PhpConfigurationOption> getDebugConfigurationsOptions(@NotNull Project project,
                                                             @NotNull String sourcePath,
                                                             @NotNull PhpInterpreter interpreter);

  /**
   * Both startDebugServer overloads declare ExecutionException and take an optional connection
   * init callback; this one also takes reuseDebugPort.
   */
  @NotNull
  PhpIncomingDebugConnectionServer startDebugServer(@NotNull Project project,
                                                    int reuseDebugPort,
                                                    @Nullable PhpConnectionInitCallback phpConnectionInitCallback)
    throws ExecutionException;

  @NotNull
  PhpIncomingDebugConnectionServer startDebugServer(@NotNull Project project,
                                                    @Nullable PhpConnectionInitCallback callback)
    throws ExecutionException;

  @NotNull
  PhpIncomingDebugConnectionServer startLocalDebugServer(@NotNull Project project)
    throws ExecutionException;

  /**
   * The default ignores the interpreter and delegates to the one-argument version; it is declared
   * nullable even though that delegate is declared non-null.
   */
  @Nullable
  default PhpIncomingDebugConnectionServer startLocalDebugServer(@NotNull Project project, @NotNull PhpInterpreter interpreter)
    throws ExecutionException {
    return startLocalDebugServer(project);
  }

  @NotNull
  PhpDebugConnectionManager createDebugConnectionManager();

  @NotNull
  PhpDebugDriver getDebugDriver();

  /**
   * toProfile picks profiling rather than debugging for the given session.
   */
  @NotNull
  Map<String, String> getDebugEnv(@NotNull Project project, boolean toProfile, @NotNull String sessionId);

  /**
   * Query-string counterpart of getDebugEnv, taking the same inputs.
   */
  @NotNull
  QueryString getDebugQuery(@NotNull Project project, boolean toProfile, @NotNull String sessionId);
}
