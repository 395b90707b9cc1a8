// Stand-in for the platform's InspectionProfileManager: the application's inspection settings (here only the severity
// registrar).
package com.intellij.profile.codeInspection;

import com.intellij.codeInsight.daemon.impl.SeverityRegistrar;

public final class InspectionProfileManager {
  private static final InspectionProfileManager ourInstance = new InspectionProfileManager();
  private final SeverityRegistrar mySeverityRegistrar = new SeverityRegistrar();

  public static InspectionProfileManager getInstance() {
    return ourInstance;
  }

  public SeverityRegistrar getSeverityRegistrar() {
    return mySeverityRegistrar;
  }
}
