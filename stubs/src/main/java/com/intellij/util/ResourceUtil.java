// Stand-in for the platform's ResourceUtil: reads a resource's text (UTF-8).
package com.intellij.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

public final class ResourceUtil {
  private ResourceUtil() {
  }

  @NotNull
  public static String loadText(@NotNull InputStream in) throws IOException {
    try (in) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
