// Stand-in for the platform's ReaderModeMatcher: decides for a file whether it opens in reader mode (null: not this
// matcher's file; registered as `readerModeMatcher`).
package com.intellij.codeInsight.actions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface ReaderModeMatcher {
  Boolean matches(Project project, VirtualFile file, Editor editor, ReaderModeProvider.ReaderMode mode);
}
