// Stand-in for the platform's EntitySource: marks where a workspace-model entity came from.
package com.intellij.platform.workspace.storage;

public interface EntitySource {
}
