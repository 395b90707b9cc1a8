package com.jetbrains.php.debug.connection;

import com.intellij.openapi.project.Project;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Works out the server of a connection that came to a debug session of the project (its PHP_IDE_CONFIG server name,
 * or the configured server of its host and port), as for a connection the project listened for, and hands it to
 * {@link #handleConnection} with that server's name, or reports why it cannot be bound.
 */
public abstract class PhpDebugServerEvaluator<S extends PhpDebugConnection> extends PhpDebugExternalConnectionHandler<S> {
  private final PhpDebugPathExtractor myPathExtractor;

  protected PhpDebugServerEvaluator(@NotNull Project project,
                                    @NotNull S connection,
                                    @NotNull PhpDebugPathExtractor pathExtractor,
                                    @NotNull String debuggerId) {
    // The single project passed in is the only listening project, so no other open project is ever
    // offered this connection.
    super(connection, debuggerId, () -> List.of(project));
    myPathExtractor = pathExtractor;
  }

  @Override
  protected boolean canAcceptConnection(@NotNull Project project, @NotNull String requestUri, @NotNull String remoteFilePath) {
    // Accepts whatever the request URI or remote file is, because the only candidate is already
    // the session's own project.
    return true;
  }

  @Override
  protected @NotNull String extractPath(@NotNull String fileUrl) {
    return myPathExtractor.extractPath(fileUrl);
  }
}
