// Stand-in for the licence server client's request: what a licence server is asked; this stand-in's server always refuses.
package com.jetbrains.ls.requests;

public abstract class AbstractRequest {
  private String buildNumber;

  public void setBuildNumber(String buildNumber) {
    this.buildNumber = buildNumber;
  }
}
