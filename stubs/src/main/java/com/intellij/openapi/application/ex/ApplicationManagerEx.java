// Stand-in for the platform's ApplicationManagerEx: the application with its extended calls, and whether the IDE runs
// under an integration test (a system property says so).
package com.intellij.openapi.application.ex;

public final class ApplicationManagerEx {
  private ApplicationManagerEx() {
  }

  /** The application, with its extended calls. */
  public static ApplicationEx getApplicationEx() {
    com.intellij.openapi.application.Application application = com.intellij.openapi.application.ApplicationManager.getApplication();
    if (application instanceof ApplicationEx applicationEx) return applicationEx;
    throw new IllegalStateException("The application is not an ApplicationEx: " + application);
  }

  public static boolean isInIntegrationTest() {
    return Boolean.getBoolean("idea.is.integration.test");
  }
}
