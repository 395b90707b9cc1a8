// Stand-in for the platform's ApplicationInfoImpl: facts about the running product build (here a release build, not an EAP one).
package com.intellij.openapi.application.impl;

import com.intellij.openapi.application.ex.ApplicationInfoEx;

import java.io.File;
import java.util.Calendar;

public final class ApplicationInfoImpl extends ApplicationInfoEx {
  private static final ApplicationInfoImpl INSTANCE = new ApplicationInfoImpl();

  private ApplicationInfoImpl() {
  }

  public static ApplicationInfoImpl getShadowInstance() {
    return INSTANCE;
  }

  @Override
  public boolean isEAP() {
    return false;
  }

  /** The product's name and version: the host stand-in's. */
  @Override
  public String getVersionName() {
    return "IDE host stand-in";
  }

  /** The stand-in product sells no subscription: it has no subscription form and no subscription tips. */
  @Override
  public String getSubscriptionFormId() {
    return null;
  }

  @Override
  public boolean areSubscriptionTipsAvailable() {
    return false;
  }

  /** The date the running build was made: when its classes were written. */
  @Override
  public Calendar getMajorReleaseBuildDate() {
    // The platform reads this date from the product's build information; this stub uses the
    // last-modified time of its own class location instead.
    Calendar date = Calendar.getInstance();
    date.setTimeInMillis(new File(ApplicationInfoImpl.class.getProtectionDomain().getCodeSource().getLocation().getPath()).lastModified());
    return date;
  }
}
