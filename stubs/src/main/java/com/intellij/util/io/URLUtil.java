// Stand-in for the platform's URLUtil: URL patterns and percent-decoding.
package com.intellij.util.io;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public final class URLUtil {
  public static final String SCHEME_SEPARATOR = "://";
  public static final Pattern URL_PATTERN = Pattern.compile("\\b(https?|ftp)://[^\\s\"'<>]+");
  public static final Pattern FILE_URL_PATTERN = Pattern.compile("\\bfile:///[^\\s\"'<>]+");

  private URLUtil() {
  }

  public static boolean containsScheme(@NotNull String url) {
    return url.contains(SCHEME_SEPARATOR);
  }

  /**
   * Replaces each %XX escape by the byte it stands for (the bytes read as UTF-8); "+" stays as it is.
   */
  @NotNull
  public static String decode(@NotNull String string) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < string.length(); ) {
      char c = string.charAt(i);
      if (c == '%' && i + 2 < string.length() && isHex(string.charAt(i + 1)) && isHex(string.charAt(i + 2))) {
        bytes.write(Integer.parseInt(string.substring(i + 1, i + 3), 16));
        i += 3;
        continue;
      }
      if (bytes.size() > 0) {
        result.append(bytes.toString(StandardCharsets.UTF_8));
        bytes.reset();
      }
      result.append(c);
      i++;
    }
    if (bytes.size() > 0) result.append(bytes.toString(StandardCharsets.UTF_8));
    return result.toString();
  }

  private static boolean isHex(char c) {
    return Character.digit(c, 16) >= 0;
  }
}
