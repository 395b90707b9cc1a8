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
}
