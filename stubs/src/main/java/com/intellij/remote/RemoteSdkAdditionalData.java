// Stand-in for the platform's RemoteSdkAdditionalData: the additional data of an SDK on another machine, reached by a remote connection.
package com.intellij.remote;

import com.intellij.openapi.projectRoots.SdkAdditionalData;

import org.jetbrains.annotations.NotNull;

public interface RemoteSdkAdditionalData extends SdkAdditionalData {
  @NotNull
  CredentialsType<?> getRemoteConnectionType();

  /** The SDK's id: where its interpreter is, as a URL of the connection (e.g. "ssh://user@host:22/usr/bin/php"). */
  String getSdkId();

  /** The mappings of local paths to the SDK machine's paths. */
  com.intellij.util.PathMappingSettings getPathMappings();

  /** The credentials of the SDK's connection (kept by the data of a connection kind; the unknown kind keeps none). */
  default Object getConnectionCredentials() {
    return null;
  }

  /** Hands the connection's credentials to the case of the SDK's connection kind, if one is given. */
  @SuppressWarnings("unchecked")
  default void switchOnConnectionType(com.intellij.remote.ext.CredentialsCase... cases) {
    for (com.intellij.remote.ext.CredentialsCase<Object> credentialsCase : cases) {
      if (credentialsCase.getType() == getRemoteConnectionType()) {
        credentialsCase.process(getConnectionCredentials());
        return;
      }
    }
  }
}
