// Stand-in for the platform's TemplateLanguageStubBaseVersion: the stub layout version of the template-language base,
// added by languages (PHP) whose stubs sit on it, so a change on either side invalidates stored stubs.
package com.intellij.psi.tree;

public final class TemplateLanguageStubBaseVersion {
  private static final int VERSION = 1;

  public static int getVersion() {
    return VERSION;
  }
}
