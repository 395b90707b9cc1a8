// Stand-in for the platform's SdkTypeId: names a kind of SDK.
package com.intellij.openapi.projectRoots;

public interface SdkTypeId {
  String getName();
}
