// Stand-in for the platform's CredentialsManager: rebinds remote SDKs to a kind of remote connection when the plug-in of that kind is
// loaded, and lets them go when it is unloaded. Here no plug-in is loaded or unloaded once the host has started and a remote SDK's
// data always holds its connection type, so there is nothing to rebind.
package com.intellij.remote.ext;

import com.intellij.openapi.projectRoots.SdkAdditionalData;
import com.intellij.remote.CredentialsType;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public final class CredentialsManager {
  private CredentialsManager() {
  }

  public static void recogniseCredentialType(@NotNull Stream<? extends SdkAdditionalData> datas, @NotNull CredentialsType<?> type) {
  }

  public static void forgetCredentialType(@NotNull Stream<? extends SdkAdditionalData> datas, @NotNull CredentialsType<?> type) {
  }
}
