// Stand-in for the platform's SdkModificator: the changes being made to an SDK (no member is used here).
package com.intellij.openapi.projectRoots;

public interface SdkModificator {
}
