// Stand-in for the Deployment plug-in's DeploymentMode: what started a transfer (CUSTOM: a plug-in's own task).
package com.jetbrains.plugins.webDeployment;

public enum DeploymentMode {
  CUSTOM
}
