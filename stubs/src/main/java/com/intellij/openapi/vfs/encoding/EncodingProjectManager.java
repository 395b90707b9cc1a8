// Stand-in for the platform's EncodingProjectManager: a project's default file encoding (UTF-8, as new projects have).
package com.intellij.openapi.vfs.encoding;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

@Service(Service.Level.PROJECT)
public final class EncodingProjectManager {
  public static EncodingProjectManager getInstance(@NotNull Project project) {
    return project.getService(EncodingProjectManager.class);
  }

  @NotNull
  public Charset getDefaultCharset() {
    // Fixed in this stub; the platform gives the project's configured encoding.
    return StandardCharsets.UTF_8;
  }

  @NotNull
  public String getDefaultCharsetName() {
    return getDefaultCharset().name();
  }
}
