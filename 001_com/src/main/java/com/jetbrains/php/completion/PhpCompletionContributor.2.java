package com.jetbrains.php.completion;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.openapi.project.DumbAware;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.patterns.StandardPatterns;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocCoversTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocDataProviderTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocExpectedExceptionTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocLangTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocThrowsTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpGoto;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import org.jetbrains.annotations.NotNull;

import static com.intellij.patterns.PlatformPatterns.psiElement;
import static com.intellij.patterns.PlatformPatterns.virtualFile;
import static com.intellij.patterns.StandardPatterns.or;

/**
 * Registers every PHP completion provider; all providers whose patterns match a position run, so
 * one place can get suggestions from several providers. DumbAware lets this contributor be called
 * while indexes are still being built.
 */
public final class PhpCompletionContributor extends CompletionContributor implements DumbAware {
  /**
   * One shared instance, kept in a static field and used only for function references; the other
   * providers are created anew for each registration.
   */
  private static final PhpFuncRefCompletionProvider PHP_FUNC_REF_COMPLETION_PROVIDER = new PhpFuncRefCompletionProvider();

  public PhpCompletionContributor() {

    // Several providers below share this same pattern and only differ in the suggestions they add,
    // so registering both here means both contribute to every string literal position.
    extend(CompletionType.BASIC, psiElement().withParent(StringLiteralExpression.class), new PhpOpenModeCharactersCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(StringLiteralExpression.class), new PhpUNameModeCompletionProvider());
    // Matches the class name typed in a catch clause: the leaf sits in a ClassReference whose own
    // parent is the Catch.
    extend(CompletionType.BASIC,
           psiElement().withParent(ClassReference.class).withSuperParent(2, Catch.class),
           new PhpExceptionCompletionProvider());
    // The same pattern is registered for SMART completion as well, so the exception suggestions
    // also show up for type-aware completion; dropping either line loses them in that mode only.
    extend(CompletionType.SMART,
           psiElement().withParent(ClassReference.class).withSuperParent(2, Catch.class),
           new PhpExceptionCompletionProvider());

    // Depth 3 reaches from the leaf, through its reference and the new expression, up to the throw
    // expression.
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(3, PhpThrowExpression.class),
           new PhpExceptionCompletionProvider());
    extend(CompletionType.SMART,
           psiElement().withSuperParent(3, PhpThrowExpression.class),
           new PhpExceptionCompletionProvider());

    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, PhpDocExpectedExceptionTag.class),
           new PhpExceptionCompletionProvider());
    extend(CompletionType.SMART,
           psiElement().withSuperParent(2, PhpDocExpectedExceptionTag.class),
           new PhpExceptionCompletionProvider());

    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, PhpDocThrowsTag.class),
           new PhpExceptionCompletionProvider());
    extend(CompletionType.SMART,
           psiElement().withSuperParent(2, PhpDocThrowsTag.class),
           new PhpExceptionCompletionProvider());

    // Offers variable names for the caught exception, where the leaf sits in a Variable directly
    // under the Catch.
    extend(CompletionType.BASIC,
           psiElement().withParent(Variable.class).withSuperParent(2, Catch.class),
           new PhpCatchVariableCompletionProvider());

    extend(CompletionType.BASIC, psiElement().withParent(PhpReference.class), new PhpOpeningTagCompletionProvider());
    // The array index position is registered with four different providers below; each adds its
    // own kind of key, such as shape keys, regex group names or $GLOBALS keys.
    extend(CompletionType.BASIC, psiElement().withSuperParent(2, ArrayIndex.class), new PhpArrayIndexCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withSuperParent(2, ArrayIndex.class), new PhpArrayShapeIndexCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(FieldReference.class), new PhpObjectShapeCompletionProvider());
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, ArrayIndex.class),
           new PhpRegexpCapturedGroupNamesArrayIndexCompletionProvider());
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, ArrayIndex.class),
           new PhpGlobalsArrayIndexCompletionProvider());
    // Shape keys are also offered while writing an array literal, both in the key part and in a
    // bare value element of an ArrayCreationExpression.
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, psiElement(PhpElementTypes.ARRAY_KEY)),
           new PhpArrayShapeIndexCompletionProvider.PhpArrayShapeInLiteralCompletionProvider());
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2,
                                        psiElement(PhpElementTypes.ARRAY_VALUE).withParent(ArrayCreationExpression.class)),
           new PhpArrayShapeIndexCompletionProvider.PhpArrayShapeInLiteralCompletionProvider());

    // Variables are excluded here, so namespace suggestions do not appear after a dollar sign.
    extend(CompletionType.BASIC,
           psiElement().withParent(psiElement(PhpReference.class).andNot(psiElement(Variable.class))),
           new PhpNamespaceCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(PhpDocRef.class), new PhpNamespaceCompletionProvider());

    // A bare identifier parses as a ConstantReference, so variable suggestions are offered there
    // as well, before the dollar sign has been typed.
    extend(CompletionType.BASIC, psiElement().withParent(ConstantReference.class), new PhpVariableCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(StringLiteralExpression.class), new PhpGlobalVariableCompletionProvider());
    extend(CompletionType.SMART, psiElement().withParent(ConstantReference.class), new PhpVariableCompletionProvider());
    // The string arguments of compact() name variables, so they get variable completion too; see
    // compactFunctionCallArgument.
    extend(CompletionType.BASIC, psiElement().withParent(compactFunctionCallArgument()), new PhpVariableCompletionProvider());
    extend(CompletionType.SMART, psiElement().withParent(compactFunctionCallArgument()), new PhpVariableCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(Variable.class), new PhpVariableCompletionProvider());
    extend(CompletionType.SMART, psiElement().withParent(Variable.class), new PhpVariableCompletionProvider());
    // Matches the operand of a comparison such as == or of a bitwise expression such as |, where
    // values the other side is expected to return are offered.
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, or(psiElement(PhpElementTypes.EQUALITY_EXPRESSION),
                                              psiElement(PhpElementTypes.BIT_EXPRESSION))),
           new PhpExpectedReturnValuesCompletionProvider());
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, psiElement(PhpCase.class)),
           new PhpExpectedReturnValuesInStatementWithArgumentCompletionProvider());
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, psiElement(PhpReturn.class)),
           new PhpExpectedReturnValuesInStatementWithArgumentCompletionProvider());
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, psiElement(PhpMatchArm.class)),
           new PhpExpectedReturnValuesInMatchExpressionCompletionProvider());
    // The second branch covers a bitwise combination written directly as an argument, where the
    // leaf is one level deeper than a plain argument.
    extend(CompletionType.BASIC,
           or(psiElement().withSuperParent(2, ParameterList.class),
              psiElement().withSuperParent(2, psiElement(PhpElementTypes.BIT_EXPRESSION)).withSuperParent(3, ParameterList.class)),
           new PhpExpectedFunctionArgumentsCompletionProvider());
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, psiElement(AssignmentExpression.class)),
           new PhpExpectedPropertyValuesCompletionProvider());
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, psiElement(BinaryExpression.class)),
           new PhpExpectedPropertyValuesCompletionProvider());

    // Uses the constant INSIDE_GETENV_ARGUMENT, defined outside this class, as the pattern for
    // getenv() argument completion.
    extend(CompletionType.BASIC, PhpCompletionContributor.INSIDE_GETENV_ARGUMENT, new PhpGetEnvArgumentCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(MemberReference.class), new PhpMemberRefCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(PhpCallableMethod.class), new PhpMemberRefCompletionProvider());
    extend(CompletionType.SMART, psiElement().withParent(MemberReference.class), new PhpMemberRefCompletionProvider());

    extend(CompletionType.BASIC, psiElement().withParent(ConstantReference.class), new PhpMemberRefCompletionProvider());
    extend(CompletionType.SMART, psiElement().withParent(ConstantReference.class), new PhpMemberRefCompletionProvider());
    extend(CompletionType.BASIC,
           psiElement().withParent(ConstantReference.class),
           new PhpQualifiedFunctionAndConstantCompletionProvider());
    extend(CompletionType.SMART,
           psiElement().withParent(ConstantReference.class),
           new PhpQualifiedFunctionAndConstantCompletionProvider());

    // Depth 1 is the same as withParent, so this matches any leaf directly inside a PHPDoc
    // element.
    extend(CompletionType.BASIC, psiElement().withSuperParent(1, PhpDocPsiElement.class), new PhpDocCompletionProvider());
    // Tag values need their own registration because their identifiers sit under phpDocTagValue
    // rather than directly under a PhpDocPsiElement.
    extend(CompletionType.BASIC,
           psiElement(PhpDocTokenTypes.DOC_IDENTIFIER).withSuperParent(1, psiElement(PhpDocElementTypes.phpDocTagValue)),
           new PhpDocCompletionProvider());
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, PhpDocDataProviderTag.class),
           new PhpDataProviderTagCompletionProvider());
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, PhpDocCoversTag.class),
           new PhpCoversTagCompletionProvider());
    // The @coversDefaultClass tag is matched by its name rather than by a tag class, and it gets
    // the same provider as @covers.
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, psiElement(PhpDocTag.class).with(PhpCompletionUtil.getDocTagNamedPattern("@coversDefaultClass"))),
           new PhpCoversTagCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withSuperParent(2, PhpDocLangTag.class), new PhpLangTagCompletionProvider());

    extend(CompletionType.BASIC, psiElement().withParent(FunctionReference.class), PHP_FUNC_REF_COMPLETION_PROVIDER);

    extend(CompletionType.BASIC, psiElement().withParent(PhpNamespace.class), new PhpNamespaceCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(PhpGoto.class), new PhpGotoLabelCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(Parameter.class), new TypeHintSuggestionsProvider());
    extend(CompletionType.BASIC, psiElement().withParent(Field.class), new TypeHintSuggestionsProvider());
    extend(CompletionType.BASIC, psiElement().withParent(Parameter.class), new PhpParameterNameFromDocTagsProvider());
    // Matches a class reference that is not followed by a variable token, meaning a type has been
    // written but the parameter name has not yet been started.
    extend(CompletionType.BASIC,
           psiElement().withParent(PlatformPatterns.psiElement(PhpElementTypes.CLASS_REFERENCE).beforeLeaf(
             StandardPatterns.not(PlatformPatterns.psiElement(PhpTokenTypes.VARIABLE)))),
           new PhpParameterNameFromDocTagsProvider());
    // Depth 3 walks from the leaf through the Parameter and the ParameterList to the method that
    // CONSTRUCTOR_PATTERN is tested against, so this only fires for constructor parameters.
    extend(CompletionType.BASIC,
           psiElement().withParent(Parameter.class).withSuperParent(3, psiElement().with(CONSTRUCTOR_PATTERN)),
           new PhpFieldNamesForConstructorParametersCompletionProvider());

    // Foreach key and value names are offered at two depths, since the leaf can sit one or two
    // levels below the ForeachStatement.
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, ForeachStatement.class),
           new PhpForeachKeyAndValueCompletionProvider());
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(3, ForeachStatement.class),
           new PhpForeachKeyAndValueCompletionProvider());

    // A leaf in parentheses that is not inside a string is treated as a possible cast like (int).
    extend(CompletionType.BASIC, psiElement().withParent(StandardPatterns.not(psiElement(StringLiteralExpression.class))).withSuperParent(2,
                                                                                                                              ParenthesizedExpression.class),
           new PhpCastCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withSuperParent(2, ParameterList.class),
           new PhpSmartFunctionParametersCompletionProvider());
    extend(CompletionType.BASIC, psiElement(PhpTokenTypes.IDENTIFIER).withParent(PhpClass.class),
           new PhpClassNameByFileNameCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(StringLiteralExpression.class),
           new PhpStringLiteralClassesCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(StringLiteralExpression.class),
           new PhpRegExpPatternModifierCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(psiElement(StringLiteralExpression.class)),
           new PhpFunctionNamesInStringLiteralCompletionProvider());
    // Argument sets are completed only in call arguments of files that META_FILE_PATTERN accepts.
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, ParameterList.class).inVirtualFile(virtualFile().with(META_FILE_PATTERN)),
           new PhpArgumentSetCompletionProvider());
    // Narrower registration for a string inside an array literal that is itself a call argument;
    // the general string-literal registration below uses the same provider with a wider pattern.
    extend(CompletionType.BASIC,
      psiElement().withParent(StringLiteralExpression.class).withSuperParent(3, functionCallArgument(
        psiElement(ArrayCreationExpression.class))),
           new PhpClassAndMethodNamesInStringLiteralCompletionProvider());
    extend(CompletionType.BASIC,
           psiElement().withParent(StringLiteralExpression.class),
           new PhpClassAndMethodNamesInStringLiteralCompletionProvider());
    extend(CompletionType.BASIC,
           psiElement().withParent(StringLiteralExpression.class),
           new PhpTestMockMethodCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(StringLiteralExpression.class).with(VERSION_COMPARE_ARGUMENT),
           new PhpVersionsCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(StringLiteralExpression.class),
           new PhpDateRepresentationFormatCharactersCompletionProvider());

    // The global facade is registered after the specific reference providers, in both BASIC and
    // SMART mode.
    extend(CompletionType.BASIC, psiElement().withParent(PhpReference.class), new PhpGlobalCompletionProviderFacade());
    extend(CompletionType.SMART, psiElement().withParent(PhpReference.class), new PhpGlobalCompletionProviderFacade());

    // Undeclared variable names are offered both at a bare identifier and inside a Variable, in
    // both BASIC and SMART mode.
    extend(CompletionType.BASIC, psiElement().withParent(ConstantReference.class), new PhpUndeclaredVariableCompletionProvider());
    extend(CompletionType.SMART, psiElement().withParent(ConstantReference.class), new PhpUndeclaredVariableCompletionProvider());

    extend(CompletionType.BASIC, psiElement().withParent(Variable.class), new PhpUndeclaredVariableCompletionProvider());
    extend(CompletionType.SMART, psiElement().withParent(Variable.class), new PhpUndeclaredVariableCompletionProvider());
  }

  /**
   * Pattern for string literals that compact() reads as variable names, such as 'x' in
   * compact('x').
   */
  @NotNull
  private static PsiElementPattern.Capture<StringLiteralExpression> compactFunctionCallArgument() {
    return PlatformPatterns.psiElement(StringLiteralExpression.class).with(new PatternCondition<>("compact function call argument") {
      @Override
      public boolean accepts(@NotNull StringLiteralExpression expression, ProcessingContext context) {
        // Whether the literal counts is decided by the control-flow builder, so completion and
        // data-flow analysis agree on which strings name variables.
        return PhpControlFlowBuilder.isCompactFunctionVariable(expression);
      }
    });
  }
}
