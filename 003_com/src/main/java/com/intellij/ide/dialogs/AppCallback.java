package com.intellij.ide.dialogs;

import com.intellij.openapi.application.Application;

/** Keeps the application's licence ticket fresh: refreshes it now, or schedules the next refresh. */
public interface AppCallback {
  void refreshLicenseTicket(Application application);

  void scheduleRefresh(long key);
}
