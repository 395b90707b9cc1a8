// Stand-in for the platform's SdkAdditionalData: what an SDK keeps beside its home path.
package com.intellij.openapi.projectRoots;

public interface SdkAdditionalData {
}
