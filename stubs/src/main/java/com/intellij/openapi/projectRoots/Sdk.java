// Stand-in for the platform's Sdk: a configured runtime (its name, home path and additional data).
package com.intellij.openapi.projectRoots;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Sdk {
  @NotNull
  String getName();

  @Nullable
  String getHomePath();

  @Nullable
  SdkAdditionalData getSdkAdditionalData();
}
