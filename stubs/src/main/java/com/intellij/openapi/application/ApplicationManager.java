// Stand-in for the platform's ApplicationManager: holds the running application.
package com.intellij.openapi.application;

public class ApplicationManager {
  private static volatile Application ourApplication;

  public static Application getApplication() {
    return ourApplication;
  }

  /** Set by the launcher when it starts the application. */
  public static void setApplication(Application application) {
    ourApplication = application;
  }
}
