// Stand-in for the platform's LicensingFacade: what the licence manager knows; here there is no licence data, so it is never available.
package com.intellij.ui;

public final class LicensingFacade {
  private LicensingFacade() {
  }

  /** Null: no licence information is available. */
  public static LicensingFacade getInstance() {
    return null;
  }

  /** Whether the licence is an evaluation one: no licence data, so not. */
  public boolean isEvaluationLicense() {
    return false;
  }
}
