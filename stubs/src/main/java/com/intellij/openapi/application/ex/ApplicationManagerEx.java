// Stand-in for the platform's ApplicationManagerEx: whether the IDE runs under an integration test (a system property says so).
package com.intellij.openapi.application.ex;

public final class ApplicationManagerEx {
  private ApplicationManagerEx() {
  }

  public static boolean isInIntegrationTest() {
    return Boolean.getBoolean("idea.is.integration.test");
  }
}
