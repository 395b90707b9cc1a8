// Stand-in for the platform's BuiltInServerManager: the IDE's own web server. This host runs none, so no URL is on it and
// URLs are handed on as they are.
package org.jetbrains.ide;

import com.intellij.util.Url;

import org.jetbrains.annotations.NotNull;

public class BuiltInServerManager {
  private static final BuiltInServerManager INSTANCE = new BuiltInServerManager();

  public static BuiltInServerManager getInstance() {
    return INSTANCE;
  }

  /** Whether the URL points at the IDE's built-in web server (there is none here). */
  public boolean isOnBuiltInWebServer(@NotNull Url url) {
    return false;
  }

  /** The URL with the token that lets it past the built-in server's check; URLs of other servers need none. */
  public @NotNull Url addAuthToken(@NotNull Url url) {
    return url;
  }
}
