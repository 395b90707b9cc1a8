// Stand-in for the platform's FileEditorState: what an editor restores when its file opens again (its scroll position, …).
package com.intellij.openapi.fileEditor;

public interface FileEditorState {
}
