// Stand-in for the platform's ApplicationInfoImpl: facts about the running product build (here a release build, not an EAP one).
package com.intellij.openapi.application.impl;

public final class ApplicationInfoImpl {
  private static final ApplicationInfoImpl INSTANCE = new ApplicationInfoImpl();

  private ApplicationInfoImpl() {
  }

  public static ApplicationInfoImpl getShadowInstance() {
    return INSTANCE;
  }

  public boolean isEAP() {
    return false;
  }
}
