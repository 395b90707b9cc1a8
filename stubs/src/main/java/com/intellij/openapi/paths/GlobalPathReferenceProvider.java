// Stand-in for the platform's GlobalPathReferenceProvider: tells whether a text is a web address (a URL with a
// web scheme, or mailto:).
package com.intellij.openapi.paths;

import java.util.regex.Pattern;

public final class GlobalPathReferenceProvider {
  private static final Pattern WEB_URL = Pattern.compile("(?i)(https?|ftp)://[^\\s/$.?#][^\\s]*|mailto:[^\\s@]+@[^\\s@]+");

  private GlobalPathReferenceProvider() {
  }

  public static boolean isWebReferenceUrl(String url) {
    return url != null && WEB_URL.matcher(url).matches();
  }
}
