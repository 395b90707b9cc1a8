/*
 * Parses a parameter fragment's text into a single non-promoted parameter node with an optional
 * default value. The shared parameter grammar reads the declaration itself, then an '=' triggers
 * expression parsing wrapped in a default-value node, and the outer marker closes everything as
 * one parameter.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.lang.PsiBuilder;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementCodeFragmentParser;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;
import com.jetbrains.php.lang.parser.parsing.functions.ParameterList;

import org.jetbrains.annotations.NotNull;

public class PhpParameterCodeFragmentParser extends PhpElementCodeFragmentParser {
  public PhpParameterCodeFragmentParser(@NotNull Project project) {
    super(project);
  }

  @Override
  public boolean parseFragment(@NotNull PsiBuilder psiBuilder, @NotNull PhpPsiBuilder phpBuilder, boolean findTemplateDataElements) {
    PsiBuilder.Marker paramMarker = psiBuilder.mark();
    ParameterList.parseParameter(phpBuilder);
    // default value
    if (phpBuilder.compare(PhpTokenTypes.opASGN)) {
      psiBuilder.advanceLexer();// =
      PsiBuilder.Marker psiDefaultBuilder = psiBuilder.mark();
      if (Expression.parse(phpBuilder) == PhpElementTypes.EMPTY_INPUT) {
        phpBuilder.error(PhpParserErrors.expected(PhpBundle.message("default.value")));
      }
      psiDefaultBuilder.done(PhpElementTypes.PARAMETER_DEFAULT_VALUE);
    }
    // One more token is consumed before closing, so that token falls inside the parameter node.
    psiBuilder.advanceLexer();
    paramMarker.done(PhpStubElementTypes.NOT_PROMOTED_PARAMETER);
    // Always reports success; parse problems show up as error elements in the tree.
    return true;
  }
}
