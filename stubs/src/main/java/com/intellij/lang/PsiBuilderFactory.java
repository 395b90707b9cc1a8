// Stand-in for the platform's PsiBuilderFactory: makes builders over a text.
package com.intellij.lang;

import com.intellij.lang.impl.PsiBuilderImpl;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;

public class PsiBuilderFactory {
  private static final PsiBuilderFactory INSTANCE = new PsiBuilderFactory();

  /**
   * One static instance serves every caller here, unlike the platform, which gets the factory as
   * an application service.
   */
  public static PsiBuilderFactory getInstance() {
    return INSTANCE;
  }

  public PsiBuilder createBuilder(ParserDefinition parserDefinition, Lexer lexer, CharSequence text) {
    return new PsiBuilderImpl(null, parserDefinition, lexer, text);
  }

  public PsiBuilder createBuilder(Project project, ParserDefinition parserDefinition, Lexer lexer, CharSequence text) {
    return new PsiBuilderImpl(project, parserDefinition, lexer, text);
  }
}
