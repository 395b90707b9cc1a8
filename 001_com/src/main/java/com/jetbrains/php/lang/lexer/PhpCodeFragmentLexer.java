package com.jetbrains.php.lang.lexer;

import com.intellij.openapi.project.Project;

/**
 * The lexer of PHP code fragments (expressions and statements typed in dialogs, templates and debuggers),
 * which are PHP code from their first character, with no open tag.
 */
public class PhpCodeFragmentLexer extends PhpLexer {
  private final Project myProject;

  public PhpCodeFragmentLexer(Project project) {
    // Fragments start in PHP mode, since they have no open tag to switch into it.
    this(true, project);
  }

  public PhpCodeFragmentLexer(boolean startInPhp, Project project) {
    super(startInPhp);
    myProject = project;
  }

  public Project getProject() {
    return myProject;
  }
}
