// Stand-in for the platform's CharArrayUtil: searches in character sequences.
package com.intellij.util.text;

public final class CharArrayUtil {
  private CharArrayUtil() {
  }

  /** True when the text holds the given string at the offset. */
  public static boolean regionMatches(CharSequence buffer, int offset, CharSequence s) {
    if (offset < 0 || offset + s.length() > buffer.length()) return false;
    for (int i = 0; i < s.length(); i++) {
      if (buffer.charAt(offset + i) != s.charAt(i)) return false;
    }
    return true;
  }

  /** True when the text holds the given string at the offset, ending before the given end. */
  public static boolean regionMatches(CharSequence buffer, int offset, int end, CharSequence s) {
    return offset + s.length() <= end && regionMatches(buffer, offset, s);
  }

  /** The first offset from the given one where the text holds the pattern, -1 when there is none. */
  public static int indexOf(CharSequence buffer, String pattern, int fromIndex) {
    for (int i = Math.max(fromIndex, 0); i + pattern.length() <= buffer.length(); i++) {
      if (regionMatches(buffer, i, pattern)) return i;
    }
    return -1;
  }

  /** The first offset from the given one whose character is not one of the given characters. */
  public static int shiftForward(CharSequence buffer, int offset, String chars) {
    while (offset < buffer.length() && chars.indexOf(buffer.charAt(offset)) >= 0) offset++;
    return offset;
  }

  /** The last offset at or before the given one whose character is not one of the given characters (-1: none). */
  public static int shiftBackward(CharSequence buffer, int offset, String chars) {
    while (offset >= 0 && offset < buffer.length() && chars.indexOf(buffer.charAt(offset)) >= 0) offset--;
    return offset;
  }

  public static boolean containLineBreaks(CharSequence text) {
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n' || text.charAt(i) == '\r') return true;
    }
    return false;
  }
}
