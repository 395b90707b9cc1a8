/*
 * Checks that EndUserAgreement reads accepted versions from agreements/<name>.accepted and writes
 * content to agreements/<name>.html. Both files live under the folder that idea.config.path names,
 * which the test points at a temporary directory.
 */
package com.intellij.ide.gdpr;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class EndUserAgreementTest {
  @Test
  void acceptedVersionsAndContentLiveInTheConfigFolder(@TempDir Path config) throws Exception {
    // The old value is kept so the finally block can restore or clear it, leaving later tests
    // unaffected.
    String saved = System.getProperty("idea.config.path");
    System.setProperty("idea.config.path", config.toString());
    try {
      assertTrue(EndUserAgreement.getAcceptedVersion("eula").isUnknown());
      Path folder = Files.createDirectories(config.resolve("agreements"));
      Files.writeString(folder.resolve("eula.accepted"), "2.1");
      assertEquals("2.1", EndUserAgreement.getAcceptedVersion("eula").toString());
      // Text that is not a version, such as two, reads as unknown rather than throwing.
      Files.writeString(folder.resolve("eula.accepted"), "two");
      assertTrue(EndUserAgreement.getAcceptedVersion("eula").isUnknown());
      EndUserAgreement.updateContent("eula", "<p>text</p>");
      assertEquals("<p>text</p>", Files.readString(folder.resolve("eula.html")));
    }
    finally {
      if (saved == null) System.clearProperty("idea.config.path"); else System.setProperty("idea.config.path", saved);
    }
  }
}
