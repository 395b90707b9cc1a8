// Stand-in for the Deployment plug-in's ConnectionOwnerFactory: the owner a transfer's connections are kept under, one per call.
package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class ConnectionOwnerFactory {
  private ConnectionOwnerFactory() {
  }

  @NotNull
  public static Object createConnectionOwner(@NotNull Project project) {
    return new Object();
  }
}
