// Stand-in for the JavaScript plug-in's library helper: the file name a library downloaded from a URL is saved under.
package com.intellij.lang.javascript.library;

public final class JSLibraryUtil {
  private JSLibraryUtil() {
  }

  /**
   * The URL's path after its host (with its query when withQuery), each character a file name cannot hold made '_',
   * so that two URLs of different paths give different names: "https://cdn.example/npm/pkg@1.0/index.js" gives
   * "npm_pkg@1.0_index.js".
   */
  public static String makeUniqueFileName(String url, boolean withQuery) {
    String rest = url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/]*/?", "");
    if (!withQuery) rest = rest.replaceFirst("[?#].*$", "");
    return rest.replaceAll("[^A-Za-z0-9@._+-]", "_");
  }
}
