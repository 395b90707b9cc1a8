package com.jetbrains.php.config;

import com.intellij.openapi.diagnostic.Logger;
import org.jetbrains.annotations.NotNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * How much a PHP extension is used: calls of its functions and the Composer packages that require it; a negative figure
 * is unknown. The figures are read from the plug-in's {@value #RESOURCE} (lines "extension invocations
 * composerUsages"); without that file there are none.
 */
public final class PhpExtensionUsageStatistics {
  /**
   * A leading slash makes the path relative to the classpath root, not to this package.
   */
  static final String RESOURCE = "/extensionsUsageStatistics.txt";
  private static final Logger LOG = Logger.getInstance(PhpExtensionUsageStatistics.class);

  private final float myInvocations;
  /**
   * A negative figure means unknown.
   */
  private final float myComposerUsages;

  public PhpExtensionUsageStatistics(float invocations, float composerUsages) {
    myInvocations = invocations;
    myComposerUsages = composerUsages;
  }

  public float getInvocations() {
    return myInvocations;
  }

  public float getComposerUsages() {
    return myComposerUsages;
  }

  /** The figures by extension name. */
  static @NotNull Map<String, PhpExtensionUsageStatistics> loadStatistics() {
    Map<String, PhpExtensionUsageStatistics> result = new HashMap<>();
    try (InputStream stream = PhpExtensionUsageStatistics.class.getResourceAsStream(RESOURCE)) {
      // Without the resource, the result is an empty map and no error is logged.
      if (stream == null) return result;
      BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        // Fields may be split by any run of whitespace, e.g. "json 1200 35" maps json to 1200
        // invocations and 35 Composer usages.
        String[] parts = line.trim().split("\\s+");
        // Lines with other than three fields, including blank ones, are skipped, and so are lines
        // that start with "#".
        if (parts.length != 3 || line.startsWith("#")) continue;
        try {
          // If a name appears twice, the later line wins.
          result.put(parts[0], new PhpExtensionUsageStatistics(Float.parseFloat(parts[1]), Float.parseFloat(parts[2])));
        }
        catch (NumberFormatException e) {
          // A bad number skips only that line; the rest of the file is still read.
          LOG.warn("Wrong extension statistics line: " + line);
        }
      }
    }
    catch (IOException e) {
      // A read error keeps the lines already read.
      LOG.warn("Cannot read " + RESOURCE + ": " + e.getMessage());
    }
    return result;
  }
}
