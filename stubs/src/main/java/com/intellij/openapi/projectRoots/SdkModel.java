// Stand-in for the platform's SdkModel: the SDKs being edited in the settings (no member is used here).
package com.intellij.openapi.projectRoots;

public interface SdkModel {
}
