// Stand-in for the platform's JDOM fork (org.jdom.Verifier): the XML 1.0 character rules.
package org.jdom;

public final class Verifier {
  private Verifier() {
  }

  public static boolean isXMLCharacter(int c) {
    if (c == 0x9 || c == 0xA || c == 0xD) return true;
    if (c < 0x20) return false;
    if (c <= 0xD7FF) return true;
    if (c < 0xE000) return false;
    if (c <= 0xFFFD) return true;
    return c >= 0x10000 && c <= 0x10FFFF;
  }
}
