// Stand-in for the platform's FileEditor: one editor of a file in an editor tab.
package com.intellij.openapi.fileEditor;

public interface FileEditor {
}
