// Stand-in for the platform's ProjectJdkImpl: a configured SDK of a kind: its name, home path and additional data.
package com.intellij.openapi.projectRoots.impl;

import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import com.intellij.openapi.projectRoots.SdkTypeId;

/**
 * Holds only a name, kind, home path and additional data, with no roots or version string as the
 * platform's SDK has.
 */
public class ProjectJdkImpl implements Sdk {
  private String myName;
  private final SdkTypeId mySdkType;
  private String myHomePath;
  private SdkAdditionalData myAdditionalData;

  public ProjectJdkImpl(String name, SdkTypeId sdkType) {
    myName = name;
    mySdkType = sdkType;
  }

  @Override
  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  public SdkTypeId getSdkType() {
    return mySdkType;
  }

  @Override
  public String getHomePath() {
    return myHomePath;
  }

  public void setHomePath(String path) {
    myHomePath = path;
  }

  @Override
  public SdkAdditionalData getSdkAdditionalData() {
    return myAdditionalData;
  }

  public void setSdkAdditionalData(SdkAdditionalData data) {
    myAdditionalData = data;
  }
}
