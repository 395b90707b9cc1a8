package com.jetbrains.php.lang.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IElementType;

/**
 * A parser of a code fragment that holds one kind of element (a parameter, a type ...): the subclass
 * parses the fragment; whatever text is left after it is marked as an error.
 */
public abstract class PhpElementCodeFragmentParser implements PsiParser {
  private final Project myProject;

  protected PhpElementCodeFragmentParser(Project project) {
    myProject = project;
  }

  public Project getProject() {
    return myProject;
  }

  /** Parses the fragment's element; returns whether it was found. */
  public abstract boolean parseFragment(PsiBuilder psiBuilder, PhpPsiBuilder phpBuilder, boolean findTemplateDataElements);

  @Override
  public ASTNode parse(IElementType root, PsiBuilder builder) {
    PsiBuilder.Marker rootMarker = builder.mark();
    // The result is not checked; any tokens the subclass left are handled below.
    parseFragment(builder, new PhpPsiBuilder(builder), false);
    if (!builder.eof()) {
      // All tokens left go into one error node, so the tree covers the whole text.
      PsiBuilder.Marker rest = builder.mark();
      while (!builder.eof()) builder.advanceLexer();
      rest.error(PhpParserErrors.unexpected("text"));
    }
    // The root is closed last, so it encloses the error node.
    rootMarker.done(root);
    return builder.getTreeBuilt();
  }
}
