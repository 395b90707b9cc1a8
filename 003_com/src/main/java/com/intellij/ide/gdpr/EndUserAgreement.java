package com.intellij.ide.gdpr;

import com.intellij.openapi.application.PathManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The user agreements kept in the config folder: for each agreement id, the version the user accepted
 * ({@code <id>.accepted}) and the agreement's latest text ({@code <id>.html}).
 */
public final class EndUserAgreement {
  private EndUserAgreement() {
  }

  private static Path folder() {
    return PathManager.getConfigDir().resolve("agreements");
  }

  public static Version getAcceptedVersion(String agreementId) {
    Path file = folder().resolve(agreementId + ".accepted");
    try {
      // A missing file, an unreadable one and unparseable text all give UNKNOWN, so callers cannot
      // tell them apart. A file holding "2.1" gives version 2.1.
      return Files.isRegularFile(file) ? Version.fromString(Files.readString(file, StandardCharsets.UTF_8)) : Version.UNKNOWN;
    }
    catch (IOException e) {
      return Version.UNKNOWN;
    }
  }

  public static void updateContent(String agreementId, String text) {
    try {
      // Create the folder first so the first write into a fresh config dir succeeds. Failures are
      // rethrown unchecked.
      Files.createDirectories(folder());
      Files.writeString(folder().resolve(agreementId + ".html"), text, StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
