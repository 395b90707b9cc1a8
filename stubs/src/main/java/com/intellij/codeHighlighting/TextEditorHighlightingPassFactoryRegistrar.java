// Stand-in for the platform's TextEditorHighlightingPassFactoryRegistrar: registered by a plug-in to add its pass
// factories to a project's registrar.
package com.intellij.codeHighlighting;

import com.intellij.openapi.project.Project;

public interface TextEditorHighlightingPassFactoryRegistrar {
  void registerHighlightingPassFactory(TextEditorHighlightingPassRegistrar registrar, Project project);
}
