package com.jetbrains.php.lang.parser.parsing;

import com.intellij.lang.PsiBuilder;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.functions.ParameterList;

/**
 * Attribute groups: "#[A, B(1)]", each an ATTRIBUTES_LIST of ATTRIBUTE nodes.
 */
public final class Attributes implements PhpTokenTypes {
  private Attributes() {
  }

  public static void parse(PhpPsiBuilder builder) {
    // Groups may follow one another, "#[A] #[B]", and each becomes its own ATTRIBUTES_LIST.
    while (builder.compare(ATTRIBUTE_START)) {
      PsiBuilder.Marker list = builder.mark();
      builder.advanceLexer();
      // An empty group "#[]" gives a list with no ATTRIBUTE nodes.
      while (Names.isNameStart(builder)) {
        PsiBuilder.Marker attribute = builder.mark();
        Names.parseClassReference(builder);
        if (builder.compare(chLPAREN)) ParameterList.parseArguments(builder);
        attribute.done(PhpElementTypes.ATTRIBUTE);
        // After a trailing comma, "#[A,]", no name starts, so the loop ends and the "]" closes the
        // group.
        if (!builder.compareAndEat(opCOMMA)) break;
      }
      // A group left unclosed (its arguments did not parse) is an error, not an attribute list, so
      // the element factory finds no list in such text and refuses it.
      if (builder.compareAndEat(chRBRACKET)) list.done(PhpElementTypes.ATTRIBUTES_LIST);
      else list.error(PhpParserErrors.expected("']'"));
    }
  }
}
