/*
 * Supplies PHP keyword suggestions to basic code completion, choosing them from where the caret
 * sits in the PSI tree. The constructor registers each nested provider against one or more element
 * patterns: a parent or ancestor at a fixed depth, or a preceding sibling. One caret position can
 * therefore wake several providers, and each adds only the keywords that fit its own construct;
 * some call stopHere so later contributors add nothing more. Shared static factories turn token
 * types or plain strings into bold lookup items paired with an insert handler. beforeCompletion
 * adjusts the dummy identifier before completion runs, and fillCompletionVariants suppresses
 * everything right after a number literal. Checks on the project's language level gate the newer
 * keywords.
 */
package com.jetbrains.php.completion;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionInitializationContext;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.util.ParenthesesInsertHandler;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.completion.insert.PhpKeywordInsertHandler;
import com.jetbrains.php.completion.insert.PhpReturnKeywordInsertHandler;
import com.jetbrains.php.completion.insert.PhpSymbolInsertHandler;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Declare;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpParameterType;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpModifierListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.patterns.PlatformPatterns.elementType;
import static com.intellij.patterns.PlatformPatterns.psiElement;
import static com.intellij.patterns.StandardPatterns.alwaysFalse;
import static com.intellij.patterns.StandardPatterns.or;
import static com.jetbrains.php.completion.PhpCompletionContributor.inAttribute;
import static com.jetbrains.php.completion.PhpCompletionContributor.isForeachKeyOrValue;
import static com.jetbrains.php.completion.PhpCompletionContributor.isGlobal;
import static com.jetbrains.php.completion.PhpCompletionContributor.isInsideParentheses;
import static com.jetbrains.php.completion.PhpCompletionContributor.isIssetOrUnset;
import static com.jetbrains.php.completion.insert.PhpSymbolInsertHandler.ASYMMETRIC_VISIBILITY;
import static com.jetbrains.php.completion.insert.PhpSymbolInsertHandler.COLON;
import static com.jetbrains.php.completion.insert.PhpSymbolInsertHandler.SEMICOLON;
import static com.jetbrains.php.completion.insert.PhpSymbolInsertHandler.VISIBILITY;
import static com.jetbrains.php.lang.parser.PhpElementTypes.HEREDOC;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.PSI_ERROR_ELEMENT_INSTANCEOF;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.PSI_WHITE_SPACE_INSTANCEOF;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getChildByCondition;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getChildOfType;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getNextSiblingIgnoreWhitespace;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getPrevSiblingIgnoreWhitespace;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.isOfType;

/**
 * Marked DumbAware, so the platform may call it while indexes are still being built. All keyword
 * choice happens in the providers registered by the constructor; the class itself only filters
 * number-literal positions and attaches PHP sorting.
 */
public final class PhpKeywordsCompletionContributor extends CompletionContributor implements DumbAware {
  /**
   * Matches a leaf whose parent is a class reference inside a type declaration that follows a
   * modifier list, as in the type word of `private Fo<caret> $x;`. The class-level provider uses
   * it to treat such a word as a possible further modifier.
   */
  public static final ElementPattern<PsiElement> IN_FIELD_TYPE =
    psiElement().withParent(psiElement(ClassReference.class).withParent(psiElement(PhpTypeDeclaration.class).afterSibling(psiElement(PhpModifierList.class))));
  /**
   * Matches a leaf inside a namespace reference whose second ancestor is a type declaration, i.e.
   * the caret is in the namespace part of a qualified property type such as `private
   * \Vendor<caret>\Type $x`.
   */
  private static final ElementPattern<PsiElement> IN_NS_REF_IN_FIELD_TYPE =
    psiElement().withParent(
      psiElement(PhpNamespaceReference.class).withSuperParent(2, psiElement(PhpTypeDeclaration.class)));
  /**
   * afterLeafSkipping with alwaysFalse skips no leaves, so this matches only when the leaf right
   * before the caret is itself a number token. Typing `10a`, for example, matches and blocks all
   * keyword suggestions.
   */
  private static final ElementPattern<PsiElement> AFTER_NUMBER_LITERAL =
    psiElement()
      .afterLeafSkipping(alwaysFalse(),
                         psiElement()
                           .withElementType(elementType().oneOf(PhpTokenTypes.tsNUMBERS.getTypes())));

  /**
   * Suffix stripped by getString from a token's debug name. For example, a token that prints as
   * "if keyword" becomes the lookup string "if", while a name without the suffix is kept whole.
   */
  private static final String KEYWORD_SUFFIX = " keyword";
  /**
   * Trait use rules take either `as` or `insteadof`; finding either token means the rule already
   * has its operator, so neither is offered again.
   */
  private static final TokenSet AS_INSTEADOF = TokenSet.create(PhpTokenTypes.kwAS, PhpTokenTypes.kwINSTEADOF);
  /**
   * Tokens that may follow `use` to import constants or functions; the namespace-level provider
   * checks for them and adds both at once.
   */
  static final TokenSet CONST_FUNCTION = TokenSet.create(PhpTokenTypes.kwCONST, PhpTokenTypes.kwFUNCTION);

  /**
   * Offered as whole phrases when the enclosing function's type allows them.
   * isReturnCompletionItem compares lookup strings against these exact texts, so editing one here
   * changes what it recognises.
   */
  private static final String RETURN_TRUE_ITEM = "return true";
  private static final String RETURN_FALSE_ITEM = "return false";
  private static final String RETURN_NULL_ITEM = "return null";
  /**
   * Every declare directive; strict_types is kept out of DIRECTIVES_WITHOUT_SCALARS and is offered
   * only when scalar type hints are supported, as decided by getSupportedDeclareDirectives.
   */
  public static final List<String> ALL_DIRECTIVES = List.of("ticks", "encoding", "strict_types");
  private static final List<String> DIRECTIVES_WITHOUT_SCALARS = List.of("ticks", "encoding");

  /**
   * Builds a new mutable list on each call so the feature-gated items can be appended. Keywords
   * built through keywordElementWithHandler get a PhpKeywordInsertHandler for their token; `do`
   * gets a null handler, so nothing is inserted after it; keywords built from a token alone get
   * PhpSymbolInsertHandler.SPACE.
   */
  @NotNull
  private static List<LookupElementBuilder> getStatementKeywords(@NotNull Project project) {
    List<LookupElementBuilder> keywords = new ArrayList<>(Arrays.asList(
      keywordElementWithHandler(PhpTokenTypes.kwIF),
      keywordElementWithHandler(PhpTokenTypes.kwSWITCH),
      keywordElementWithHandler(PhpTokenTypes.kwWHILE),
      keywordElementWithHandler(PhpTokenTypes.kwFOR),
      keywordElementWithHandler(PhpTokenTypes.kwFOREACH),
      keywordElement(PhpTokenTypes.kwDECLARE, ParenthesesInsertHandler.WITH_PARAMETERS),
      keywordElement(PhpTokenTypes.kwDO, null),
      keywordElement(PhpTokenTypes.kwRETURN, PhpReturnKeywordInsertHandler.getInstance()),
      keywordElement(PhpTokenTypes.kwTRY, PhpGroupStatementBodyInsertHandler.TRY_INSTANCE),
      keywordElement(PhpTokenTypes.kwFUNCTION, PhpBaseKeywordInsertHandler.WITH_PARAMETERS_BODY),
      keywordElement(PhpTokenTypes.kwTHROW),
      keywordElement(PhpTokenTypes.kwCONST),
      keywordElement(PhpTokenTypes.kwCLASS, PhpBaseKeywordInsertHandler.WITH_BODY),
      keywordElement(PhpTokenTypes.kwINTERFACE, PhpBaseKeywordInsertHandler.WITH_BODY),
      keywordElement(PhpTokenTypes.kwTRAIT, PhpBaseKeywordInsertHandler.WITH_BODY),
      keywordElement(PhpTokenTypes.kwENUM, PhpBaseKeywordInsertHandler.WITH_BODY),
      keywordElement(PhpTokenTypes.kwGOTO),
      keywordElement(PhpTokenTypes.kwGLOBAL),
      keywordElement(PhpTokenTypes.kwABSTRACT),
      keywordElement(PhpTokenTypes.kwFINAL),
      keywordElement(PhpTokenTypes.kwECHO)
    ));
    // `fn` is appended only when the project's language level supports arrow functions.
    if (PhpLanguageFeature.ARROW_FUNCTION_SYNTAX.isSupported(project)) {
      keywords.add(keywordElementWithHandler(PhpTokenTypes.kwFN));
    }
    // At statement level "readonly" is gated by readonly classes, while the class-member list
    // gates it by readonly properties.
    if (PhpLanguageFeature.READONLY_CLASSES.isSupported(project)) {
      keywords.add(keywordElement("readonly"));
    }
    return keywords;
  }

  /**
   * Keywords that may begin an expression. The basic provider adds these even inside parentheses
   * or on the right side of an assignment, unlike the statement list; `match` is appended only
   * when match expressions are supported.
   */
  @NotNull
  private static List<LookupElementBuilder> getExpressionKeywords(@NotNull Project project) {
    List<LookupElementBuilder> keywords = new ArrayList<>(Arrays.asList(
      keywordElement(PhpTokenTypes.kwCLONE),
      keywordElement(PhpTokenTypes.kwNEW),
      keywordElement(PhpTokenTypes.kwINCLUDE),
      keywordElement(PhpTokenTypes.kwINCLUDE_ONCE),
      keywordElement(PhpTokenTypes.kwREQUIRE),
      keywordElement(PhpTokenTypes.kwREQUIRE_ONCE),
      keywordElement(PhpTokenTypes.kwPRINT)
    ));
    if (PhpLanguageFeature.MATCH_EXPRESSION.isSupported(project)) {
      keywords.add(keywordElementWithHandler(PhpTokenTypes.kwMATCH));
    }
    return keywords;
  }

  /**
   * Member keywords for classes, traits and enums but not interfaces; the class-level provider
   * adds these on top of getInterfaceKeywords. `public` is absent here because the interface list
   * already supplies it.
   */
  @NotNull
  private static List<LookupElementBuilder> getClassKeywords(@NotNull Project project) {
    List<LookupElementBuilder> keywords = new ArrayList<>(Arrays.asList(
      keywordElement(PhpTokenTypes.kwABSTRACT),
      keywordElement(PhpTokenTypes.kwFINAL),
      keywordElement(PhpTokenTypes.kwPRIVATE, VISIBILITY),
      keywordElement(PhpTokenTypes.kwPROTECTED, VISIBILITY),
      keywordElement(PhpTokenTypes.kwUSE),
      keywordElement(PhpTokenTypes.kwVAR)
    ));
    if (PhpLanguageFeature.READONLY_PROPERTIES.isSupported(project)) {
      keywords.add(keywordElement("readonly"));
    }
    return keywords;
  }

  /**
   * The notInterface flag picks the handler for `function`. Interface methods have no body, so
   * they get WITH_PARAMETERS; other types get WITH_PARAMETERS_BODY. List.of is immutable, so the
   * asymmetric visibility items are joined with concat rather than added.
   */
  @NotNull
  private static List<LookupElementBuilder> getInterfaceKeywords(boolean notInterface, Project project) {
    List<LookupElementBuilder> list = List.of(
      keywordElement(PhpTokenTypes.kwFUNCTION,
                     notInterface ? PhpBaseKeywordInsertHandler.WITH_PARAMETERS_BODY : PhpBaseKeywordInsertHandler.WITH_PARAMETERS),
      keywordElement(PhpTokenTypes.kwPUBLIC, VISIBILITY),
      keywordElement(PhpTokenTypes.kwSTATIC)
    );
    if (PhpLanguageFeature.ASYMMETRIC_VISIBILITY.isSupported(project)) {
      List<LookupElementBuilder> asymmetricVisibilityKeywords = List.of(
        keywordElement("public(set)", ASYMMETRIC_VISIBILITY),
        keywordElement("protected(set)", ASYMMETRIC_VISIBILITY),
        keywordElement("private(set)", ASYMMETRIC_VISIBILITY)
      );
      // concat returns a combined list and leaves both inputs as they are.
      return ContainerUtil.concat(list, asymmetricVisibilityKeywords);
    }
    return list;
  }

  /**
   * Registrations overlap on purpose. A word starting a statement after another statement matches
   * the class-declaration, anonymous-function and logical-operator patterns at once, and each
   * provider decides for itself whether it applies. One provider instance is shared across all the
   * patterns it serves.
   */
  public PhpKeywordsCompletionContributor() {
    @NotNull PhpKeywordsCompletionContributor.PhpClassDeclarationCompletionProvider classDeclarationCompletionProvider =
      new PhpClassDeclarationCompletionProvider();
    // The first pattern covers words placed directly inside a class node, such as header
    // positions. The next two cover a statement that follows a class, or any statement, where
    // getPhpClass looks back for a class header still being typed.
    extend(CompletionType.BASIC, psiElement().withParent(psiElement(PhpClass.class)), classDeclarationCompletionProvider);
    extend(CompletionType.BASIC, psiElement().withSuperParent(2, psiElement().afterSibling(psiElement(PhpClass.class))),
           classDeclarationCompletionProvider);
    extend(CompletionType.BASIC, psiElement().withSuperParent(2, psiElement().afterSibling(psiElement(Statement.class))),
           classDeclarationCompletionProvider);

    // Fires when the caret's statement follows a try statement, so `catch` and `finally` can be
    // suggested.
    extend(CompletionType.BASIC, psiElement().withSuperParent(2, psiElement().afterSibling(psiElement(Try.class))),
           new PhpCatchFinallyCompletionProvider());

    @NotNull PhpKeywordsCompletionContributor.PhpAnonymousFunctionCompletionProvider anonymousFunctionCompletionProvider =
      new PhpAnonymousFunctionCompletionProvider();
    // Argument lists, assignments, return and yield cover places where a closure may start as a
    // value. The two afterSibling patterns cover the statement after a closure header, where `use`
    // may follow.
    extend(CompletionType.BASIC, psiElement().withSuperParent(2, ParameterList.class),
           anonymousFunctionCompletionProvider);
    extend(CompletionType.BASIC, psiElement().withSuperParent(2, AssignmentExpression.class),
           anonymousFunctionCompletionProvider);
    extend(CompletionType.BASIC, psiElement().withSuperParent(2, PhpReturn.class), anonymousFunctionCompletionProvider);
    extend(CompletionType.BASIC, psiElement().withSuperParent(2, PhpYield.class), anonymousFunctionCompletionProvider);
    extend(CompletionType.BASIC, psiElement().withSuperParent(2, psiElement().afterSibling(psiElement(Function.class))),
           anonymousFunctionCompletionProvider);
    extend(CompletionType.BASIC, psiElement().withSuperParent(2, psiElement().afterSibling(psiElement(Statement.class))),
           anonymousFunctionCompletionProvider);

    // Fires directly inside a class node, or on the type word after member modifiers
    // (IN_FIELD_TYPE).
    extend(CompletionType.BASIC, or(psiElement().withParent(PhpClass.class), IN_FIELD_TYPE), new PhpClassLevelCompletionProvider());
    // Separate from the class-level provider because a namespaced type puts the caret one level
    // deeper, under a namespace reference.
    extend(CompletionType.BASIC, IN_NS_REF_IN_FIELD_TYPE, new PhpReadonlyBeforeFullyNamespacedPropertyTypeProvider());
    extend(CompletionType.BASIC, psiElement().withSuperParent(2, DoWhile.class), new PhpDoWhileLevelCompletionProvider());

    @NotNull PhpKeywordsCompletionContributor.PhpForeachLevelCompletionProvider foreachLevelCompletionProvider =
      new PhpForeachLevelCompletionProvider();
    // The same provider is registered at several depths because the caret's leaf sits at different
    // distances from the foreach node, depending on where in the header or body it is.
    extend(CompletionType.BASIC, psiElement().withSuperParent(3, ForeachStatement.class),
           foreachLevelCompletionProvider);
    extend(CompletionType.BASIC, psiElement().withSuperParent(4, ForeachStatement.class),
           foreachLevelCompletionProvider);
    extend(CompletionType.BASIC, psiElement().withSuperParent(5, ForeachStatement.class),
           foreachLevelCompletionProvider);

    @NotNull PhpKeywordsCompletionContributor.PhpLogicalOperatorCompletionProvider logicalOperatorCompletionProvider =
      new PhpLogicalOperatorCompletionProvider();
    // Depth 2 under a for reaches header parts; depth 3 under if, elseif, while and for reaches
    // the contents of their conditions or bodies.
    extend(CompletionType.BASIC, psiElement().withSuperParent(2, For.class),
           logicalOperatorCompletionProvider);
    extend(CompletionType.BASIC, psiElement().withSuperParent(3, For.class),
           logicalOperatorCompletionProvider);
    extend(CompletionType.BASIC, psiElement().withSuperParent(3, If.class),
           logicalOperatorCompletionProvider);
    extend(CompletionType.BASIC, psiElement().withSuperParent(3, ElseIf.class),
           logicalOperatorCompletionProvider);
    extend(CompletionType.BASIC, psiElement().withSuperParent(3, While.class),
           logicalOperatorCompletionProvider);
    extend(CompletionType.BASIC, psiElement().withSuperParent(2, psiElement().afterSibling(psiElement(DoWhile.class))),
           logicalOperatorCompletionProvider);
    extend(CompletionType.BASIC, psiElement().withSuperParent(2, psiElement().afterSibling(psiElement(Statement.class))),
           logicalOperatorCompletionProvider);
    // inside(true, ...) matches any case ancestor, at whatever depth, so operators are considered
    // anywhere within a switch case.
    extend(CompletionType.BASIC, psiElement().inside(true, psiElement(PhpCase.class)), logicalOperatorCompletionProvider);

    @NotNull PhpKeywordsCompletionContributor.PhpNamespaceLevelCompletionProvider namespaceLevelCompletionProvider =
      new PhpNamespaceLevelCompletionProvider();
    // Depths 4 to 6 under either a namespace or the file cover statement starts in both braced and
    // unbraced namespaces and in files without one.
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(4, PhpNamespace.class),
           namespaceLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(5, PhpNamespace.class),
           namespaceLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(6, PhpNamespace.class),
           namespaceLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(4, PhpFile.class),
           namespaceLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(5, PhpFile.class),
           namespaceLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(6, PhpFile.class),
           namespaceLevelCompletionProvider);

    // A bare word at a statement or expression start is parsed as a constant reference, so this
    // registration serves the general keyword case.
    extend(CompletionType.BASIC, psiElement().withParent(ConstantReference.class), new PhpBasicKeywordsCompletionProvider());

    // Covers words directly after `new`, where an anonymous class may start.
    extend(CompletionType.BASIC, psiElement().withSuperParent(2, NewExpression.class), new PhpAnonymousClassCompletionProvider());

    // Covers words inside a trait adaptation rule, such as `A::foo <caret>` within a trait use
    // block.
    extend(CompletionType.BASIC, psiElement().withParent(PhpTraitUseRule.class), new PhpUseClauseCompletionProvider());

    @NotNull PhpKeywordsCompletionContributor.PhpIfLevelCompletionProvider ifLevelCompletionProvider =
      new PhpIfLevelCompletionProvider();
    // The afterSibling pattern covers the statement right after an if; the depth-based ones cover
    // positions inside an if's body, which the alternative-syntax branch needs.
    extend(CompletionType.BASIC, psiElement().withSuperParent(2, psiElement().afterSibling(psiElement(If.class))),
           ifLevelCompletionProvider);
    extend(CompletionType.BASIC, psiElement().withSuperParent(3, If.class), ifLevelCompletionProvider);
    extend(CompletionType.BASIC, psiElement().withSuperParent(4, If.class), ifLevelCompletionProvider);
    extend(CompletionType.BASIC, psiElement().withSuperParent(5, If.class), ifLevelCompletionProvider);
    extend(CompletionType.BASIC, psiElement().withSuperParent(6, If.class), ifLevelCompletionProvider);

    @NotNull PhpKeywordsCompletionContributor.PhpSwitchLevelCompletionProvider switchLevelCompletionProvider =
      new PhpSwitchLevelCompletionProvider();
    // The deeper registrations also require the caret to start a statement, so words in the middle
    // of a case expression are not offered `case` or `default`.
    extend(CompletionType.BASIC, psiElement().withParent(PhpSwitch.class), switchLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(4, PhpSwitch.class).atStartOf(psiElement(Statement.class)),
           switchLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(5, PhpSwitch.class).atStartOf(psiElement(Statement.class)),
           switchLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(6, PhpSwitch.class).atStartOf(psiElement(Statement.class)),
           switchLevelCompletionProvider);

    @NotNull PhpKeywordsCompletionContributor.PhpWhileLevelCompletionProvider whileLevelCompletionProvider =
      new PhpWhileLevelCompletionProvider();
    // These three providers only add the alternative-syntax closing keyword when the construct
    // uses a colon.
    extend(CompletionType.BASIC, psiElement().withSuperParent(3, While.class), whileLevelCompletionProvider);
    extend(CompletionType.BASIC, psiElement().withSuperParent(4, While.class), whileLevelCompletionProvider);
    extend(CompletionType.BASIC, psiElement().withSuperParent(5, While.class), whileLevelCompletionProvider);

    @NotNull PhpKeywordsCompletionContributor.PhpForLevelCompletionProvider forLevelCompletionProvider =
      new PhpForLevelCompletionProvider();
    extend(CompletionType.BASIC, psiElement().withSuperParent(3, For.class), forLevelCompletionProvider);
    extend(CompletionType.BASIC, psiElement().withSuperParent(4, For.class), forLevelCompletionProvider);
    extend(CompletionType.BASIC, psiElement().withSuperParent(5, For.class), forLevelCompletionProvider);

    @NotNull PhpKeywordsCompletionContributor.PhpDeclareLevelCompletionProvider declareLevelCompletionProvider =
      new PhpDeclareLevelCompletionProvider();
    // Depth 2 reaches a directive inside the declare parentheses; deeper levels reach the body,
    // where `enddeclare` may apply.
    extend(CompletionType.BASIC, psiElement().withSuperParent(2, Declare.class), declareLevelCompletionProvider);
    extend(CompletionType.BASIC, psiElement().withSuperParent(3, Declare.class), declareLevelCompletionProvider);
    extend(CompletionType.BASIC, psiElement().withSuperParent(4, Declare.class), declareLevelCompletionProvider);
    extend(CompletionType.BASIC, psiElement().withSuperParent(5, Declare.class), declareLevelCompletionProvider);

    // Fires for a word directly within a match arm's condition area.
    extend(CompletionType.BASIC, psiElement().withSuperParent(2, PhpMatchArm.class), new PhpMatchExpressionLevelCompletionProvider());

    // Fires for a word in a parameter's type position, which is where modifiers of a promoted
    // constructor parameter are typed.
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, PhpParameterType.class),
           new PhpPromotedFieldParametersKeyword());

    // Fires for a word directly inside a property hook node.
    extend(CompletionType.BASIC,
           psiElement().withParent(PhpPropertyHook.class),
           new PhpPropertyHooksKeywordCompletionProvider());
  }

  /**
   * Runs before the completion copy of the file is made. If the caret sits in whitespace that
   * contains a line break and the next token is a namespace separator, a semicolon is appended to
   * the dummy identifier. The word on this line then ends as its own statement instead of joining
   * the `\Name` on the following line into one qualified name.
   */
  @Override
  public void beforeCompletion(@NotNull CompletionInitializationContext context) {
    PsiFile file = context.getFile();
    PsiElement currentElement = file.findElementAt(context.getStartOffset());
    if (currentElement instanceof PsiWhiteSpace) {
      // The element starting where the whitespace ends is the first token of the next line's code.
      PsiElement nextElement = file.findElementAt(currentElement.getTextRange().getEndOffset());
      if (isOfType(nextElement, PhpTokenTypes.NAMESPACE_RESOLUTION) && currentElement.getText().contains("\n")) {
        context.setDummyIdentifier(context.getDummyIdentifier() + ";");
      }
    }
  }

  /**
   * After a number literal, stopHere ends the session with no items, which also keeps later
   * contributors from adding any. For example `$x = 10<caret>` gets no suggestions from here or
   * elsewhere.
   */
  @Override
  public void fillCompletionVariants(@NotNull final CompletionParameters parameters, @NotNull final CompletionResultSet result) {
    if (AFTER_NUMBER_LITERAL.accepts(parameters.getOriginalPosition())) {
      result.stopHere();
      return;
    }
    // Otherwise the registered providers run against a result set that PhpCompletionSorting has
    // wrapped with PHP-specific ordering.
    super.fillCompletionVariants(parameters, PhpCompletionSorting.addPhpSorting(parameters, result));
  }

  /**
   * Compares exact strings, so only the plain keyword and the three ready-made phrases match; the
   * same words with different spacing would not.
   */
  public static boolean isReturnCompletionItem(@NotNull final String object) {
    return object.equals("return") ||
           object.equals(RETURN_TRUE_ITEM) ||
           object.equals(RETURN_FALSE_ITEM) ||
           object.equals(RETURN_NULL_ITEM);
  }

  /**
   * Offers set-visibility modifiers that keep write access no wider than read access. Nothing is
   * added after `static` or when a `(set)` modifier already exists. With no list, or with
   * `public`, it offers protected(set) and private(set); `protected` gives only private(set);
   * `private` gives nothing. For example `protected <caret>` yields one item.
   */
  private static void addKeywordsAsymmetricModifierListAware(@NotNull CompletionResultSet result,
                                                             @Nullable PhpModifierList modifierList,
                                                             Project project) {
    if (modifierList != null && modifierList.hasStatic()) {
      return;
    }
    if (PhpLanguageFeature.ASYMMETRIC_VISIBILITY.isSupported(project)) {
      if (PhpModifierListImpl.getSetOperationModifierPsiElement(modifierList) != null) {
        return;
      }
      // A missing modifier list is treated like `public`, since a member without visibility is
      // public.
      if (modifierList == null || modifierList.hasPublic()) {
        result.addAllElements(Arrays.asList(
          keywordElement("protected(set)", ASYMMETRIC_VISIBILITY),
          keywordElement("private(set)", ASYMMETRIC_VISIBILITY)));
      }
      else if (modifierList.hasProtected()) {
        result.addElement(keywordElement("private(set)", ASYMMETRIC_VISIBILITY));
      }
    }
  }

  /**
   * Suggests `extends` and `implements` while a class header is being typed, whether a named class
   * or an anonymous class after `new`, and stops other completion there.
   */
  private static class PhpClassDeclarationCompletionProvider extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      // Works on the original file's element, so sibling and brace searches see the real text
      // rather than the completion copy.
      PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();
      // Inside string literals no keywords apply.
      if (parent instanceof StringLiteralExpression) {
        return;
      }
      // The grandparent is used both to spot default values and, through getPhpClass, to find a
      // class header in the previous statement.
      PsiElement grandParent = parent.getParent();
      if (PhpCompletionContributor.isDefaultValue(grandParent)) {
        return;
      }

      // The class comes either from the parent or from a preceding statement. In the second case
      // the header is accepted only while the class has no closing brace yet, meaning its body has
      // not been written.
      PhpClass phpClass = parent instanceof PhpClass ? (PhpClass)parent : getPhpClass(grandParent);
      if (phpClass != null && (parent instanceof PhpClass || !isOfType(phpClass.getLastChild(), PhpTokenTypes.chRBRACE))) {
        PsiElement nextBrace = PhpPsiUtil.findNextSiblingOfAnyType(position, PhpTokenTypes.chLBRACE, PhpTokenTypes.chRBRACE);
        PsiElement prevBrace = PhpPsiUtil.findPrevSiblingOfAnyType(position, PhpTokenTypes.chLBRACE, PhpTokenTypes.chRBRACE);
        // Leaves when the caret is in or after the body. If the next brace is not the class's own
        // opening brace and some brace exists on either side, the caret is not in the header. For
        // `class A {}` with the caret after `}`, nextBrace is null and prevBrace is `}`, so it
        // returns.
        if (parent instanceof PhpClass && nextBrace != getChildOfType(phpClass, PhpTokenTypes.chLBRACE) &&
            (nextBrace != null || prevBrace != null)) {
          return;
        }
        // Finds the previous meaningful sibling, skipping whitespace and error elements, so a
        // half-typed header still yields the last real token.
        PsiElement sibling = PhpPsiUtil.getPrevSibling(position, PSI_WHITE_SPACE_INSTANCEOF, PSI_ERROR_ELEMENT_INSTANCEOF);
        // Right after final, abstract, class, interface, enum, trait or readonly comes a name, so
        // no keywords are offered. The exception is an anonymous class, where `new class <caret>`
        // may be followed directly by extends or implements.
        if ((isOfType(sibling, PhpTokenTypes.kwFINAL, PhpTokenTypes.kwABSTRACT, PhpTokenTypes.kwCLASS, PhpTokenTypes.kwINTERFACE,
                      PhpTokenTypes.kwENUM, PhpTokenTypes.kwTRAIT
        ) || (sibling != null && FieldImpl.isReadonlyKeyword(sibling.getNode()))) && !(grandParent instanceof NewExpression)) {
          return;
        }
        // Traits can neither extend nor implement, so only stopHere applies to them.
        if (!phpClass.isTrait()) {
          final ImplementsList implementsList = phpClass.getImplementsList();
          final ExtendsList extendsList = phpClass.getExtendsList();

          // `implements` is offered when no implements clause exists and the type is not an
          // interface. It is held back when an extends clause exists and the caret sits just
          // before it, since implements must come after extends.
          if (!isOfType(implementsList.getFirstChild(), PhpTokenTypes.kwIMPLEMENTS) && !phpClass.isInterface() &&
              !(isOfType(extendsList.getFirstChild(), PhpTokenTypes.kwEXTENDS) &&
                (getNextSiblingIgnoreWhitespace(position, true) == extendsList))) {
            result.addElement(keywordElement(PhpTokenTypes.kwIMPLEMENTS));
          }
          // `extends` is offered only when no extends clause exists and the caret sits directly
          // before the empty extends list, i.e. right after the class name; interfaces qualify
          // too.
          if (!isOfType(extendsList.getFirstChild(), PhpTokenTypes.kwEXTENDS) &&
              (getNextSiblingIgnoreWhitespace(position, true) == extendsList)) {
            result.addElement(keywordElement(PhpTokenTypes.kwEXTENDS));
          }
        }
        // Called whenever the header is recognised, even when neither keyword was added, so
        // nothing but these options appears in a class header.
        result.stopHere();
      }
    }

    /**
     * Looks for a class header at the end of the statement before the given one. It may be a class
     * declaration itself, or a `new class` expression standing alone, as an assignment value, or
     * after `throw`. For `$a = new class` followed by the caret word, the assignment's value is
     * the NewExpression whose first PSI child is the class.
     */
    @Nullable
    private static PhpClass getPhpClass(@NotNull PsiElement statement) {
      if (!(statement instanceof Statement)) {
        return null;
      }
      PhpPsiElement sibling = ((Statement)statement).getPrevPsiSibling();

      if (sibling instanceof PhpClass) {
        return (PhpClass)sibling;
      }
      if (sibling instanceof Statement) {
        PsiElement child = sibling.getFirstChild();
        if (child instanceof AssignmentExpression) {
          child = ((AssignmentExpression)child).getValue();
        }
        // In `throw new class ...` the statement's first child is the throw keyword, so the first
        // PSI child is taken instead, which is the new expression.
        if (isOfType(child, PhpTokenTypes.kwTHROW)) {
          child = sibling.getFirstPsiChild();
        }
        if (child instanceof NewExpression) {
          PhpPsiElement element = ((NewExpression)child).getFirstPsiChild();
          if (element instanceof PhpClass) {
            return (PhpClass)element;
          }
        }
      }

      return null;
    }
  }

  /**
   * Offers `catch` and `finally` after a try statement that has no finally block yet. When the try
   * has no catch clause either, stopHere leaves only these two, since a bare try must be followed
   * by one of them.
   */
  private static class PhpCatchFinallyCompletionProvider extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      if (position.getParent() instanceof StringLiteralExpression) {
        return;
      }
      PsiElement parent = position.getParent().getParent();
      if (parent instanceof Statement) {
        // The registering pattern requires this statement to follow a Try sibling, which this cast
        // relies on.
        final Try tryStatement = (Try)((Statement)parent).getPrevPsiSibling();
        if (tryStatement != null && tryStatement.getFinallyBlock() == null) {
          result.addAllElements(Arrays.asList(keywordElementWithHandler(PhpTokenTypes.kwCATCH),
                                              keywordElement(PhpTokenTypes.kwFINALLY, PhpGroupStatementBodyInsertHandler.FINALLY_INSTANCE)));
          if (tryStatement.getCatchClauses().length == 0) {
            result.stopHere();
          }
        }
      }
    }
  }

  /**
   * Offers `function` and `fn` where a closure may start as a value, and `use` right after a
   * closure header whose body has not been written.
   */
  private static class PhpAnonymousFunctionCompletionProvider extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();
      PsiElement grandParent = parent.getParent();
      if (PhpCompletionContributor.isDefaultValue(grandParent)) {
        return;
      }

      // In an argument list, return or yield, the caret word must be the first token of a bare
      // identifier; `return fu<caret>` qualifies, while a word after another token does not.
      if ((grandParent instanceof ParameterList || grandParent instanceof PhpReturn || grandParent instanceof PhpYield) &&
          (parent instanceof ConstantReference) && parent.getFirstChild() == position) {
        result.addElement(keywordElementWithHandler(PhpTokenTypes.kwFUNCTION));
        if (PhpLanguageFeature.ARROW_FUNCTION_SYNTAX.isSupported(position.getProject())) {
          result.addElement(keywordElementWithHandler(PhpTokenTypes.kwFN));
        }
      }
      else if (grandParent instanceof AssignmentExpression) {
        PhpPsiElement value = ((AssignmentExpression)grandParent).getValue();
        // For assignments the caret must start the assigned value, as in `$f = fu<caret>`; heredoc
        // values are skipped because their text is string content.
        if (value != null && value.getFirstChild() == position && !isOfType(value, HEREDOC)) {
          result.addElement(keywordElementWithHandler(PhpTokenTypes.kwFUNCTION));
          if (PhpLanguageFeature.ARROW_FUNCTION_SYNTAX.isSupported(position.getProject())) {
            result.addElement(keywordElementWithHandler(PhpTokenTypes.kwFN));
          }
        }
      }
      else if (grandParent instanceof Statement) {
        // Only closures that are not arrow functions and have no body block yet qualify, such as
        // `function ($x) <caret>`. `use` is added only if no use list exists, and stopHere runs
        // either way so nothing else is offered between the header and its body.
        @Nullable Function function = getFunction((Statement)grandParent);
        if (function != null && function.isClosure() &&
            !FunctionImpl.isShortArrowFunction(function) &&
            !(function.getLastChild() instanceof GroupStatement)) {
          if (PhpPsiUtil.getChildByCondition(function, PhpUseList.INSTANCEOF) == null) {
            result.addElement(keywordElementWithHandler(PhpTokenTypes.kwUSE));
          }
          result.stopHere();
        }
      }
    }

    /**
     * Finds a closure at the end of the previous statement. It may be the sibling itself, an
     * expression statement, an assigned value, or the last argument of a call. For
     * `array_map(function ($x) <caret>`, the call's final argument is a closure, so its Function
     * child is returned.
     */
    @Nullable
    private static Function getFunction(@NotNull Statement statement) {
      PsiElement sibling = statement.getPrevPsiSibling();
      if (sibling instanceof Function) {
        return (Function)sibling;
      }
      else if (sibling instanceof Statement) {
        PsiElement expression = PhpPsiUtil.getChildByCondition(sibling, PhpExpression.INSTANCEOF);
        if (expression instanceof AssignmentExpression) {
          expression = ((AssignmentExpression)expression).getValue();
        }
        if (expression instanceof FunctionReference) {
          PsiElement[] parameters = ((FunctionReference)expression).getParameters();
          PsiElement lastParameter = ArrayUtil.getLastElement(parameters);
          // Only the last argument is examined, since a header still being typed is the final
          // thing before the caret.
          if (isOfType(lastParameter, PhpElementTypes.CLOSURE)) {
            expression = lastParameter;
          }
        }
        if (expression instanceof PhpExpression) {
          PsiElement child = ((PhpExpression)expression).getFirstChild();
          if (child instanceof Function) {
            return (Function)child;
          }
        }
      }
      return null;
    }
  }

  /**
   * Offers modifiers and member keywords inside class-like declarations, adapting to the kind of
   * type and to modifiers already written.
   */
  private static class PhpClassLevelCompletionProvider extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();

      if (parent instanceof PhpClass phpClass) {
        // The three flags separate classes from interfaces, traits and enums; header modifiers and
        // the `class` keyword apply only to plain classes.
        boolean notInterface = !phpClass.isInterface();
        boolean notTrait = !phpClass.isTrait();
        boolean notEnum = !phpClass.isEnum();
        // Before the `class` keyword, abstract and final are offered only when neither is present,
        // since a class takes at most one of them; readonly is added when absent and supported.
        if (notInterface && notTrait && notEnum &&
            PhpPsiUtil.getPrevSiblingByCondition(position, candidate -> isOfType(candidate, PhpTokenTypes.kwCLASS)) == null) {
          if (!phpClass.isAbstract() && !phpClass.isFinal()) {
            result.addElement(keywordElement(PhpTokenTypes.kwABSTRACT));
            result.addElement(keywordElement(PhpTokenTypes.kwFINAL));
          }
          if (!phpClass.isReadonly() && PhpLanguageFeature.READONLY_CLASSES.isSupported(phpClass.getProject())) {
            result.addElement(keywordElement("readonly"));
          }
        }
        // A class node with no `class` keyword, as for `abstract <caret>`, offers `class` itself
        // and stops, since only the keyword can follow there.
        if (notInterface && notTrait && notEnum && PhpPsiUtil.getChildOfType(phpClass, PhpTokenTypes.kwCLASS) == null) {
          result.addElement(keywordElement(PhpTokenTypes.kwCLASS, PhpBaseKeywordInsertHandler.WITH_BODY));
          result.stopHere();
        }
        else if (isInsideBraces(position)) {
          PsiElement sibling = PhpPsiUtil.getPrevSibling(position, PSI_WHITE_SPACE_INSTANCEOF, PSI_ERROR_ELEMENT_INSTANCEOF);
          // After a modifier list, only keywords consistent with those modifiers are offered,
          // including asymmetric set visibility.
          if (sibling instanceof PhpModifierList modifierList) {
            addKeywordsModifierListAware(result, modifierList);
            addKeywordsAsymmetricModifierListAware(result, modifierList, sibling.getProject());
          }
          else if (!isOfType(sibling, PhpElementTypes.CLASS_FIELDS) || isPropertyHooks(sibling) ||
                   isOfType(sibling.getLastChild(), PhpTokenTypes.opSEMICOLON)) {
            result.addAllElements(getInterfaceKeywords(notInterface, parent.getProject()));

            if (notInterface) {
              result.addAllElements(getClassKeywords(position.getProject()));
            }

            // Traits get `const` only when the language level allows constants in traits.
            if (notTrait || PhpLanguageFeature.CONSTANTS_IN_TRAITS.isSupported(position.getProject())) {
              result.addElement(keywordElement(PhpTokenTypes.kwCONST));
            }
            // `case` is for enum cases, so it appears only inside enums.
            if (!notEnum) {
              result.addElement(keywordElement(PhpTokenTypes.kwCASE));
            }
          }
        }
      }
      else if (parent instanceof ClassReference &&
               !PhpCompletionContributor.isNamespace(position.getPrevSibling()) &&
               PhpPsiUtil.getPrevSiblingByCondition(parent, candidate -> isOfType(candidate, PhpTokenTypes.opQUEST)) == null) {
        // Climbing to the type declaration lets the sibling search find the modifier list beside
        // it.
        if (parent.getParent() instanceof PhpTypeDeclaration) {
          parent = parent.getParent();
        }
        PhpModifierList modifierList = (PhpModifierList)PhpPsiUtil.getPrevSiblingByCondition(parent, PhpModifierList.INSTANCEOF);
        addKeywordsModifierListAware(result, modifierList);
        addKeywordsAsymmetricModifierListAware(result, modifierList, parent.getProject());
      }
    }
  }

  /**
   * True only when property hooks are supported and the sibling is a field list holding exactly
   * one field that has a hooks container; getOnlyItem gives null for zero or several fields.
   */
  @SuppressWarnings("SpellCheckingInspection")
  private static boolean isPropertyHooks(@Nullable PsiElement sibling) {
    if (sibling == null) return false;

    if (PhpLanguageFeature.PROPERTY_HOOKS.isSupported(sibling.getProject()) && sibling instanceof PhpClassFieldsList list) {
      Field field = ContainerUtil.getOnlyItem(list.getFields());
      if (field == null) return false;
      return field.hasPropertyHooksContainer();
    }

    return false;
  }

  /**
   * Adds member keywords that may still follow the given modifiers. For `private` in a class, it
   * offers function with a body, static, abstract, final, const and readonly. For `public` in an
   * interface, it offers function without a body, static and const when constant visibility is
   * supported. A `var` list gets nothing.
   */
  private static void addKeywordsModifierListAware(@NotNull CompletionResultSet result,
                                                   @Nullable PhpModifierList modifierList) {
    PhpClass clazz = PhpPsiUtil.getParentOfClass(modifierList, PhpClass.class);
    if (clazz == null || getChildOfType(modifierList, PhpTokenTypes.kwVAR) != null) {
      return;
    }
    if (!modifierList.hasReadonly()) {
      // After readonly only a property can follow, so `function` is held back; abstract methods
      // and interface methods get no body.
      result.addElement(keywordElement(PhpTokenTypes.kwFUNCTION,
                                       clazz.isInterface() || modifierList.hasAbstract()
                                       ? PhpBaseKeywordInsertHandler.WITH_PARAMETERS
                                       : PhpBaseKeywordInsertHandler.WITH_PARAMETERS_BODY));
    }
    if (!modifierList.hasStatic() && !modifierList.hasReadonly()) {
      result.addElement(keywordElement(PhpTokenTypes.kwSTATIC));
    }
    // Visibility is offered only when none is present; interfaces allow only `public`.
    if (!modifierList.hasPublic() && !modifierList.hasProtected() && !modifierList.hasPrivate()) {
      result.addElement(keywordElement(PhpTokenTypes.kwPUBLIC, VISIBILITY));
      if (!clazz.isInterface()) {
        result.addAllElements(Arrays.asList(
          keywordElement(PhpTokenTypes.kwPROTECTED, VISIBILITY),
          keywordElement(PhpTokenTypes.kwPRIVATE, VISIBILITY)));
      }
    }
    // Abstract and final are offered once neither is present, never in interfaces and not after
    // readonly.
    if (!clazz.isInterface() && !modifierList.hasAbstract() && !modifierList.hasFinal() && !modifierList.hasReadonly()) {
      result.addAllElements(Arrays.asList(keywordElement(PhpTokenTypes.kwABSTRACT), keywordElement(PhpTokenTypes.kwFINAL)));
    }
    // `const` needs constant visibility support and traits need constants-in-traits support. It is
    // blocked by static, abstract or readonly, and final needs final class constants. At least one
    // of final, public, or protected/private outside interfaces must be present. For example
    // `final` alone with final constants supported passes, while `protected` in an interface
    // fails.
    if (PhpLanguageFeature.CLASS_CONSTANT_VISIBILITY.isSupported(modifierList.getProject()) &&
        (!clazz.isTrait() || PhpLanguageFeature.CONSTANTS_IN_TRAITS.isSupported(modifierList.getProject())) &&
        !modifierList.hasStatic() && !modifierList.hasAbstract() && !modifierList.hasReadonly() &&
        (!modifierList.hasFinal() || PhpLanguageFeature.FINAL_CLASS_CONSTANTS.isSupported(modifierList.getProject())) &&
        (modifierList.hasFinal() || modifierList.hasPublic() ||
         (!clazz.isInterface() && (modifierList.hasProtected() || modifierList.hasPrivate())))) {
      result.addElement(keywordElement(PhpTokenTypes.kwCONST));
    }
    //noinspection SpellCheckingInspection
    if (PhpLanguageFeature.READONLY_PROPERTIES.isSupported(modifierList.getProject()) &&
        !modifierList.hasStatic() && !modifierList.hasAbstract() && !modifierList.hasFinal() && !modifierList.hasReadonly()) {
      // readonly is held back after static, abstract or final and when already present.
      result.addElement(keywordElement("readonly"));
    }
  }

  /**
   * The caret is inside a body when the nearest earlier brace among its siblings is `{`. A `}` or
   * no brace at all means it is outside.
   */
  private static boolean isInsideBraces(PsiElement parent) {
    PsiElement sibling = PhpPsiUtil.findPrevSiblingOfAnyType(parent, PhpTokenTypes.chLBRACE, PhpTokenTypes.chRBRACE);
    return isOfType(sibling, PhpTokenTypes.chLBRACE);
  }

  /**
   * Covers namespace and file level: `as` after an unfinished use statement, `use` at the start of
   * a statement inside a block, and `const` or `function` right after a top-level `use`.
   */
  private static class PhpNamespaceLevelCompletionProvider extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();
      PsiElement grandParent = parent.getParent();

      // Climbs out of a type declaration so the checks below see the statement or use element that
      // holds it.
      if (grandParent instanceof PhpTypeDeclaration) {
        grandParent = grandParent.getParent();
      }

      // Requires the caret word to start a bare identifier that itself starts its statement, i.e.
      // the very start of a statement.
      if (parent instanceof ConstantReference && (grandParent instanceof Statement) && grandParent.getFirstChild() == parent &&
          parent.getFirstChild() == position) {
        PhpPsiElement sibling = ((Statement)grandParent).getPrevPsiSibling();
        // For `use Foo\Bar <caret>` the previous use list has no semicolon. `as` is offered once,
        // and stopHere keeps other keywords out because only an alias or the end of the use fits
        // there.
        if (sibling instanceof PhpUseList && !isOfType(sibling.getLastChild(), PhpTokenTypes.opSEMICOLON)) {
          if (getChildOfType(sibling, PhpTokenTypes.kwAS) == null) {
            result.addElement(keywordElement(PhpTokenTypes.kwAS));
          }
          result.stopHere();
        }
        else if (grandParent.getParent() instanceof GroupStatement && !isGlobal(position)) {
          result.addElement(keywordElement(PhpTokenTypes.kwUSE));
        }
      }
      else if (parent instanceof ClassReference &&
               PhpPsiUtil.getChildByCondition(parent, PhpNamespaceReference.INSTANCEOF) == null &&
               grandParent instanceof PhpUse && getChildOfType(grandParent.getParent(), CONST_FUNCTION) == null &&
               PhpPsiUtil.getParentOfClass(position, PhpClass.class) == null) {
        addAllElements(result, CONST_FUNCTION);
      }
    }
  }

  /**
   * After `do { ... }` with no `while` yet, `while` is the only valid continuation, so it is added
   * with no handler and other completion stops.
   */
  private static class PhpDoWhileLevelCompletionProvider extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement parent = parameters.getPosition().getOriginalElement().getParent().getParent();
      if (getChildOfType(parent, PhpTokenTypes.kwWHILE) == null) {
        result.addElement(keywordElement(PhpTokenTypes.kwWHILE, null));
        result.stopHere();
      }
    }
  }

  /**
   * Offers `as` inside a foreach header and `endforeach` inside an alternative-syntax foreach.
   */
  private static class PhpForeachLevelCompletionProvider extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();

      // Finds the foreach's direct child that contains the caret, which tells whether the caret is
      // in the header or the body.
      PsiElement parent = PhpPsiUtil.getParentByCondition(position, element -> element.getParent() instanceof ForeachStatement);
      if (parent != null) {
        ForeachStatement foreachStatement = (ForeachStatement)parent.getParent();
        // `as` is offered when the caret is in the parentheses, outside the array expression, and
        // no `as` exists yet. stopHere follows, since nothing else may come between the array and
        // `as`.
        if (isInsideParentheses(parent) && foreachStatement.getArray() != parent &&
            getChildOfType(foreachStatement, PhpTokenTypes.kwAS) == null) {
          result.addElement(keywordElement(PhpTokenTypes.kwAS));
          result.stopHere();
        }
        else if (getChildOfType(foreachStatement, PhpTokenTypes.opCOLON) != null) {
          // A colon child marks alternative syntax, so the loop is closed with `endforeach` plus a
          // semicolon.
          result.addElement(keywordElement(PhpTokenTypes.kwENDFOREACH, SEMICOLON));
        }
      }
    }
  }

  /**
   * Offers instanceof and the word operators and/or/xor right after a complete operand, such as
   * `$a <caret>` or `if ($a <caret>`, and stops other completion there.
   */
  private static class PhpLogicalOperatorCompletionProvider extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      // The anchor is normally the caret's grandparent, usually a statement. Inside a for header,
      // the caret's parent is used instead, since that grandparent is the for node itself.
      PsiElement parent = position.getParent().getParent();
      if (parent instanceof For) {
        parent = position.getParent();
      }

      // Within a switch case, the anchor becomes the nearest ancestor that has a previous sibling,
      // with the search stopping at the case. This lets a case expression be checked like any
      // other operand.
      if (PhpPsiUtil.getParentByCondition(position, false, PhpCase.INSTANCEOF, PhpSwitch.INSTANCEOF) != null) {
        parent = PhpPsiUtil.getParentByCondition(position, false, e -> e.getPrevSibling() != null, PhpCase.INSTANCEOF);
      }

      if (parent == null) {
        return;
      }

      PsiElement prevSibling = PhpPsiUtil.getPrevSibling(parent, PSI_WHITE_SPACE_INSTANCEOF, PSI_ERROR_ELEMENT_INSTANCEOF);
      // A previous statement without a semicolon that is a do-while, or begins with a reference,
      // new, literal logical, instanceof, assignment, echo or return, means an operand has just
      // ended. For `$a <caret>` the statement starts with a variable reference, so the operators
      // apply.
      if (prevSibling instanceof Statement &&
          !isOfType(prevSibling.getLastChild(), PhpTokenTypes.opSEMICOLON)) {
        PsiElement cousin = prevSibling.getFirstChild();
        if (prevSibling instanceof DoWhile || cousin instanceof PhpReference || cousin instanceof NewExpression ||
            isOfType(cousin,
                     PhpElementTypes.LITERAL_LOGICAL_EXPRESSION,
                     PhpElementTypes.INSTANCEOF_EXPRESSION,
                     PhpElementTypes.ASSIGNMENT_EXPRESSION,
                     PhpTokenTypes.kwECHO, PhpTokenTypes.kwRETURN)) {
          addKeywords(parameters, result);
        }
      }
      else if (prevSibling instanceof PhpExpression) {
        PsiElement grandParent = parent.getParent();
        boolean isInParenthesisedCondition = (grandParent instanceof If ||
                                              grandParent instanceof ElseIf ||
                                              grandParent instanceof While ||
                                              grandParent instanceof For) &&
                                             isInsideParentheses(parent);

        if (isInParenthesisedCondition || grandParent instanceof PhpCase) {
          addKeywords(parameters, result);
        }
      }
    }

    /**
     * Adds the operators only when whitespace precedes the caret, so `$a<caret>` gets none.
     * stopHere runs in both cases, so no other keywords appear right after an operand.
     */
    private static void addKeywords(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
      final PsiElement prev = PhpCompletionContributor.findPrevElement(parameters, result);
      if (prev instanceof PsiWhiteSpace) {
        result.addAllElements(Arrays.asList(
          keywordElement(PhpTokenTypes.kwINSTANCEOF),
          keywordElement(PhpTokenTypes.opLIT_AND),
          keywordElement(PhpTokenTypes.opLIT_OR),
          keywordElement(PhpTokenTypes.opLIT_XOR)
        ));
      }
      result.stopHere();
    }
  }

  /**
   * The general provider for a bare word: expression keywords, statement keywords at statement
   * starts, return phrases, declare and namespace where allowed, and loop or function keywords
   * from enclosing blocks.
   */
  private static class PhpBasicKeywordsCompletionProvider extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();
      PsiElement grandParent = parent.getParent();
      // In a default value only `new` may apply, and only in a parameter default, which is found
      // before any enclosing statement. `function f($x = ne<caret>)` gets `new`, while other
      // default values get nothing.
      if (PhpCompletionContributor.isDefaultValue(grandParent)) {
        if (PhpPsiUtil
              .getParentByCondition(grandParent, false, e -> isOfType(e, PhpElementTypes.PARAMETER_DEFAULT_VALUE),
                                    Statement.INSTANCEOF) !=
            null) {
          result.addElement(keywordElement(PhpTokenTypes.kwNEW));
        }
        return;
      }

      // After `throw` the operand is typically a new exception, so only `new` is offered.
      if (parent instanceof PhpThrowExpression) {
        result.addElement(keywordElement(PhpTokenTypes.kwNEW));
      }
      else if (parent.getFirstChild() == position &&
               !isList(position) &&
               !isForeachKeyOrValue(position) &&
               !isUseList(position) &&
               !isIssetOrUnset(position) &&
               !isGlobal(position) &&
               !(grandParent instanceof PhpBreak) &&
               !(grandParent instanceof PhpContinue) &&
               !inAttribute(grandParent)
      ) {

        result.addAllElements(getExpressionKeywords(position.getProject()));

        // A parenthesised parent or grandparent means an expression position, which rules out
        // statement keywords and break/continue/static below.
        boolean insideParentheses = isInsideParentheses(parent) || isInsideParentheses(grandParent);

        // Statement keywords are offered only where a whole statement can begin, not as an
        // assigned value, returned or yielded value, argument or constant value.
        if (!insideParentheses &&
            !(grandParent instanceof AssignmentExpression) &&
            !(grandParent instanceof PhpReturn) &&
            !(grandParent instanceof PhpYield) &&
            !(grandParent instanceof ParameterList) &&
            !(grandParent instanceof Constant)
        ) {

          result.addAllElements(getStatementKeywords(position.getProject()));

          // The whole declare statement is offered as one text, only where the annotator accepts a
          // strict_types declaration.
          if (PhpLanguageFeature.SCALAR_TYPE_HINTS.isSupported(position.getProject()) &&
              PhpAnnotatorVisitor.allowedPlaceForStrictTypesDeclareStatement(grandParent)) {
            result.addElement(LookupElementBuilder.create("declare(strict_types=1);"));
          }

          // The function is searched upward, stopping at a namespace. Its declared and doc types
          // are merged. When the type without null is boolean, `return true` and `return false`
          // are offered; when nullable, `return null` is too. For `?bool`, all three appear.
          final Function function = (Function)PhpPsiUtil.getParentByCondition(position, Function.INSTANCEOF, PhpNamespace.INSTANCEOF);
          if (function != null) {
            PhpType functionType = new PhpType().add(function.getDeclaredType()).add(function.getDocType());
            if (functionType.filterNull().isBoolean()) {
              result.addElement(keywordElement(RETURN_TRUE_ITEM, SEMICOLON));
              result.addElement(keywordElement(RETURN_FALSE_ITEM, SEMICOLON));
            }
            if (functionType.isNullable()) {
              result.addElement(keywordElement(RETURN_NULL_ITEM, SEMICOLON));
            }
          }

          // `namespace` is offered only for a statement two levels below the file or below an
          // unbraced namespace, which is where namespace declarations sit.
          if (grandParent instanceof Statement && grandParent.getParent() != null) {
            final PsiElement ancestor = grandParent.getParent().getParent();
            if (ancestor instanceof PhpFile ||
                (ancestor instanceof PhpNamespace && !((PhpNamespace)ancestor).isBraced())) {
              result.addElement(keywordElement(PhpTokenTypes.kwNAMESPACE));
            }
          }
        }
        // Runs even inside parentheses, since `yield` may appear within an expression there.
        addContextSensitiveKeywords(position, result, insideParentheses);
      }
    }

    /**
     * True inside a list destructuring, with the search stopping at the enclosing block.
     */
    private static boolean isList(PsiElement position) {
      return PhpPsiUtil.getParentByCondition(position, MultiassignmentExpression.INSTANCEOF, GroupStatement.INSTANCEOF) != null;
    }

    /**
     * Walks every ancestor up to the root. For each block body of a loop or case it adds break and
     * continue; for a function body it adds static and yield. Because the walk does not stop, a
     * loop inside a function gets all four.
     */
    private static void addContextSensitiveKeywords(@NotNull PsiElement position, @NotNull CompletionResultSet result,
                                                    boolean insideParentheses) {
      PsiElement child = position;
      PsiElement parent = position.getParent();

      while (parent != null) {
        if (child instanceof GroupStatement) {
          if (parent instanceof For || parent instanceof ForeachStatement || parent instanceof While ||
              parent instanceof DoWhile || parent instanceof PhpCase) {
            if (!insideParentheses) {
              result.addElement(keywordElement(PhpTokenTypes.kwCONTINUE, null));
              result.addElement(keywordElement(PhpTokenTypes.kwBREAK, null));
            }
          }
          else if (parent instanceof Function) {
            if (!insideParentheses) {
              result.addElement(keywordElement(PhpTokenTypes.kwSTATIC));
            }
            result.addElement(keywordElement(PhpTokenTypes.kwYIELD, null));
          }
        }
        child = parent;
        parent = parent.getParent();
      }
    }
  }

  /**
   * True inside a use list, with the search stopping at the enclosing block.
   */
  private static boolean isUseList(PsiElement position) {
    return PhpPsiUtil.getParentByCondition(position, PhpUseList.INSTANCEOF, GroupStatement.INSTANCEOF) != null;
  }

  /**
   * Offers `class` after `new` or `new readonly`, and `readonly` after a plain `new` when
   * anonymous readonly classes are supported.
   */
  private static class PhpAnonymousClassCompletionProvider extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();

      // Looks two meaningful siblings back, so `new readonly <caret>` can be told apart from `new
      // <caret>`.
      PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(parent, true);
      PsiElement prevPrevSibling = getPrevSiblingIgnoreWhitespace(prevSibling, true);

      boolean isReadonly = prevSibling != null && FieldImpl.isReadonlyKeyword(prevSibling.getNode());

      // Words after a namespace separator are class names, so no keywords are offered there.
      if (!PhpCompletionContributor.isNamespace(position.getPrevSibling()) &&
          (isOfType(prevSibling, PhpTokenTypes.kwNEW) ||
           (isReadonly && isOfType(prevPrevSibling, PhpTokenTypes.kwNEW))
          )
      ) {
        if (!isReadonly && PhpLanguageFeature.ANONYMOUS_READONLY_CLASSES.isSupported(position.getProject())) {
          result.addElement(keywordElement("readonly"));
        }
        result.addElement(keywordElement(PhpTokenTypes.kwCLASS, PhpBaseKeywordInsertHandler.WITH_BODY));
      }
    }
  }

  /**
   * Inside a trait rule, after `as` with no visibility yet, the visibility modifiers are offered
   * with no insert handler. Before any `as`/`insteadof`, `as` is offered, plus `insteadof` when
   * the rule names a trait, as in `A::foo <caret>`.
   */
  private static class PhpUseClauseCompletionProvider extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement parent = parameters.getPosition().getOriginalElement().getParent();

      if (getChildOfType(parent, PhpTokenTypes.kwAS) != null &&
          (getChildOfType(parent, PhpTokenTypes.tsVISIBILITY_MODIFIERS) == null)) {
        addAllElements(result, PhpTokenTypes.tsVISIBILITY_MODIFIERS, null);
      }
      else if (getChildOfType(parent, AS_INSTEADOF) == null) {
        result.addElement(keywordElement(PhpTokenTypes.kwAS));
        if (PhpCompletionContributor.getTraitReference((PhpTraitUseRule)parent) != null) {
          result.addElement(keywordElement(PhpTokenTypes.kwINSTEADOF));
        }
      }
    }
  }

  /**
   * Offers else and elseif right after an if statement, and else, elseif and endif inside an
   * alternative-syntax if.
   */
  private static class PhpIfLevelCompletionProvider extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context, @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      if (position.getParent() instanceof StringLiteralExpression) {
        return;
      }

      Statement parent = PhpPsiUtil.getParentOfClass(position, Statement.class);
      if (parent != null) {
        PhpPsiElement sibling = parent.getPrevPsiSibling();
        // Keywords fit only when the caret word starts its parent element, not when it follows
        // other tokens.
        boolean positionIsFirstChild = position.getParent().getFirstChild() == position;
        // A brace-style if with no else yet, directly before the caret's statement, can be
        // followed by else or elseif.
        if ((sibling instanceof If) && (getChildByCondition((If)sibling, Else.INSTANCEOF) == null) &&
            positionIsFirstChild) {
          result.addAllElements(Arrays.asList(keywordElement(PhpTokenTypes.kwELSE, null),
                                              keywordElementWithHandler(PhpTokenTypes.kwELSEIF)));
        }
        else {
          If ifStatement = PhpPsiUtil.getParentOfClass(position, If.class);
          // Within `if (...):` blocks, else gets the colon handler and elseif its own, while endif
          // is offered even after an else exists.
          if (ifStatement != null && getChildOfType(ifStatement, PhpTokenTypes.opCOLON) != null && positionIsFirstChild) {
            if (getChildByCondition(ifStatement, Else.INSTANCEOF) == null) {
              result.addAllElements(Arrays.asList(keywordElement(PhpTokenTypes.kwELSE, COLON),
                                                  keywordElementWithHandler(PhpTokenTypes.kwELSEIF)));
            }
            result.addElement(keywordElement(PhpTokenTypes.kwENDIF, SEMICOLON));
          }
        }
      }
    }
  }

  /**
   * In a switch, default is offered only when none exists, endswitch only in colon syntax, and
   * case in every switch found.
   */
  private static class PhpSwitchLevelCompletionProvider extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      PhpSwitch switchStatement = PhpPsiUtil.getParentOfClass(position, PhpSwitch.class);
      if (switchStatement != null) {
        if (switchStatement.getDefaultCase() == null) {
          result.addElement(keywordElement(PhpTokenTypes.kwDEFAULT, null));
        }
        if (getChildOfType(switchStatement, PhpTokenTypes.opCOLON) != null) {
          result.addElement(keywordElement(PhpTokenTypes.kwENDSWITCH, SEMICOLON));
        }
        result.addElement(keywordElement(PhpTokenTypes.kwCASE));
      }
    }
  }

  /**
   * `default` is offered only when the match has no default arm, the caret's arm has a single
   * condition, and no `=>` precedes it. So `match ($x) { def<caret>` qualifies, but a word after
   * `=>` does not.
   */
  private static class PhpMatchExpressionLevelCompletionProvider extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      PhpMatchExpression matchExpression = PhpPsiUtil.getParentOfClass(position, PhpMatchExpression.class);
      if (matchExpression != null) {
        if (matchExpression.getDefaultMatchArm() == null) {
          PhpMatchArm currentArm = PhpPsiUtil.getParentOfClass(position, PhpMatchArm.class);
          if (currentArm != null && currentArm.getConditions().size() == 1 &&
              PhpPsiUtil.getPrevSiblingByCondition(position.getParent(),
                                                   element -> isOfType(element, PhpTokenTypes.opHASH_ARRAY)) == null) {
            result.addElement(keywordElement(PhpTokenTypes.kwDEFAULT, null));
          }
        }
      }
    }
  }

  /**
   * endwhile is offered only in colon-style while loops.
   */
  private static class PhpWhileLevelCompletionProvider extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      While whileStatement = PhpPsiUtil.getParentOfClass(position, While.class);
      if (whileStatement != null && getChildOfType(whileStatement, PhpTokenTypes.opCOLON) != null) {
        result.addElement(keywordElement(PhpTokenTypes.kwENDWHILE, SEMICOLON));
      }
    }
  }

  /**
   * endfor is offered only in colon-style for loops.
   */
  private static class PhpForLevelCompletionProvider extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      For forStatement = PhpPsiUtil.getParentOfClass(position, For.class);
      if (forStatement != null && getChildOfType(forStatement, PhpTokenTypes.opCOLON) != null) {
        result.addElement(keywordElement(PhpTokenTypes.kwENDFOR, SEMICOLON));
      }
    }
  }

  /**
   * Offers modifiers for promoted constructor parameters. It uses the completion copy's element
   * and looks back from the element before the caret. For `public readonly <caret>` it finds
   * public, so it offers protected(set) and private(set) when supported, skips readonly, and adds
   * final if allowed and absent.
   */
  private static class PhpPromotedFieldParametersKeyword extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition();
      Project project = position.getProject();
      if (PhpLanguageFeature.PROPERTY_PROMOTION.isSupported(project)) {
        Parameter parameter = PhpPsiUtil.getParentOfClass(position, false, Parameter.class);
        if (parameter != null) {
          Function function = PhpPsiUtil.getParentOfClass(parameter, Function.class);
          // Only constructor parameters can be promoted, so other methods and functions get
          // nothing.
          if (function instanceof Method && ((Method)function).getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
            PsiElement prev = PhpCompletionContributor.findPrevElement(parameters, result);
            // readonly is found by its text among earlier siblings.
            boolean declarationContainsReadonly =
              PhpPsiUtil.getPrevSiblingByCondition(prev, element -> PhpLangUtil.equals(element.getText(), "readonly")) != null;
            // Plain visibility and `(set)` modifiers are found separately, since each limits what
            // may still be added.
            PsiElement modifier =
              PhpPsiUtil.getPrevSiblingByCondition(prev, element -> isOfType(element, PhpTokenTypes.tsVISIBILITY_MODIFIERS) &&
                                                                     !PhpModifierListImpl.isSetOperationModifier(element));
            PsiElement setModifier =
              PhpPsiUtil.getPrevSiblingByCondition(prev, element -> PhpModifierListImpl.isSetOperationModifier(element));

            // With no plain visibility yet, all three are offered.
            if (modifier == null) {
              result.addElement(keywordElement(PhpTokenTypes.kwPRIVATE, VISIBILITY));
              result.addElement(keywordElement(PhpTokenTypes.kwPROTECTED, VISIBILITY));
              result.addElement(keywordElement(PhpTokenTypes.kwPUBLIC, VISIBILITY));
            }
            if (PhpLanguageFeature.ASYMMETRIC_VISIBILITY.isSupported(project) &&
                setModifier == null) {
              if (modifier == null) {
                // can be preceded by any access modifier
                result.addAllElements(List.of(
                  keywordElement("public(set)", ASYMMETRIC_VISIBILITY),
                  keywordElement("protected(set)", ASYMMETRIC_VISIBILITY),
                  keywordElement("private(set)", ASYMMETRIC_VISIBILITY))
                );
              }
              else if (isOfType(modifier, PhpTokenTypes.kwPUBLIC)) {
                result.addAllElements(List.of(
                  keywordElement("protected(set)", ASYMMETRIC_VISIBILITY),
                  keywordElement("private(set)", ASYMMETRIC_VISIBILITY))
                );
              }
              else if (isOfType(modifier, PhpTokenTypes.kwPROTECTED)) {
                result.addElement(keywordElement("private(set)", ASYMMETRIC_VISIBILITY));
              }
            }
            if (PhpLanguageFeature.READONLY_PROPERTIES.isSupported(project) && !declarationContainsReadonly) {
              result.addElement(keywordElement("readonly"));
            }
            if (PhpLanguageFeature.FINAL_PROPERTY_PROMOTION.isSupported(project)) {
              PsiElement finalModifier = PhpPsiUtil.getPrevSiblingByCondition(prev, element -> isOfType(element, PhpTokenTypes.kwFINAL));
              if (finalModifier == null) {
                result.addElement(keywordElement("final"));
              }
            }
          }
        }
      }
    }
  }

  /**
   * Offers get/set hooks and `final` inside a property's hooks block, once the language supports
   * property hooks.
   */
  @SuppressWarnings("SpellCheckingInspection")
  private static class PhpPropertyHooksKeywordCompletionProvider extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();

      if (!PhpLanguageFeature.PROPERTY_HOOKS.isSupported(parameters.getPosition().getProject())) return;

      // The field search stops at the class, so positions outside any property end here.
      Field field = (Field)PhpPsiUtil.getParentByCondition(position, Field.INSTANCEOF, PhpClass.INSTANCEOF);
      if (field == null) return;
      PsiElement hooks = FieldImpl.getPropertyHooksContainer(field);
      if (hooks == null) return;

      addAccessorKeywords(result, field);
      addFinalKeyword(result, position, hooks);
    }

    /**
     * For each of set and get not yet present, an abstract field gets one item that adds a
     * semicolon. Other fields get three: the bare keyword, a short `=>` form and a form with a
     * body block. The tail texts show the shape each inserts.
     */
    private static void addAccessorKeywords(@NotNull CompletionResultSet result, @NotNull Field field) {
      List<PhpPropertyHook> listHooks = field.getPropertyHooksList();
      // set
      PhpPropertyHookShortInsertHandler insertHandlerShort = PhpPropertyHookShortInsertHandler.INSTANCE;
      PhpPropertyHookWithBodyInsertHandler insertHandlerWithBody = PhpPropertyHookWithBodyInsertHandler.INSTANCE;

      if (!ContainerUtil.exists(listHooks, PhpPropertyHook.IS_SET_HOOK)) {
        if (field.isAbstract()) {
          result.addElement(keywordElement(PhpTokenTypes.kwSET, SEMICOLON));
        }
        else {
          result.addElement(keywordElement(PhpTokenTypes.kwSET));
          result.addElement(keywordElement(PhpTokenTypes.kwSET, insertHandlerShort).withTailText("($value) => ...", true));
          result.addElement(keywordElement(PhpTokenTypes.kwSET, insertHandlerWithBody).withTailText("($value) {...}", true));
        }
      }

      // get
      if (!ContainerUtil.exists(listHooks, PhpPropertyHook.IS_GET_HOOK)) {
        if (field.isAbstract()) {
          result.addElement(keywordElement(PhpTokenTypes.kwGET, SEMICOLON));
        }
        else {
          result.addElement(keywordElement(PhpTokenTypes.kwGET));
          result.addElement(keywordElement(PhpTokenTypes.kwGET, insertHandlerShort).withTailText(" => ...", true));
          result.addElement(keywordElement(PhpTokenTypes.kwGET, insertHandlerWithBody).withTailText(" {...}", true));
        }
      }
    }

    /**
     * `final` is offered inside a hook that is not already final. At the end of the block it
     * appears only while get and set are not both present; elsewhere only when the next meaningful
     * sibling is get or set, as in `{ <caret> get => ...`.
     */
    private static void addFinalKeyword(@NotNull CompletionResultSet result, PsiElement position, PsiElement hooks) {
      PhpPropertyHook hook =
        (PhpPropertyHook)PhpPsiUtil.getParentByCondition(position, element -> isOfType(element, PhpElementTypes.PROPERTY_HOOK),
                                                         Field.INSTANCEOF);

      if (Objects.isNull(hook) || hook.getModifier().isFinal()) {
        return;
      }
      if (isLastElementInHooksBlock(position, hook)) {
        if (isHooksAlreadyFullyPopulated(hooks)) return;
      }
      else if (!isFollowedByHookType(position)) {
        return;
      }

      result.addElement(keywordElement(PhpTokenTypes.kwFINAL));
    }

    /**
     * True when the block holds both a set and a get hook, leaving no room for a further hook.
     */
    private static boolean isHooksAlreadyFullyPopulated(PsiElement hooks) {
      if (hooks == null) {
        return false;
      }
      return ContainerUtil.exists(hooks.getChildren(), PhpPropertyHook.IS_SET_HOOK) &&
             ContainerUtil.exists(hooks.getChildren(), PhpPropertyHook.IS_GET_HOOK);
    }

    /**
     * Looks at the next sibling that is neither whitespace nor an error element.
     */
    private static boolean isFollowedByHookType(PsiElement element) {
      @Nullable PsiElement successorElement = nextSiblingSkippingWhiteSpacesAndErrors(element);
      return isOfType(successorElement, PhpTokenTypes.kwGET, PhpTokenTypes.kwSET);
    }

    //checks if some PSI element is the last one (excluding whiteSpaces/PsiErrorElements) in a hooks block
    private static boolean isLastElementInHooksBlock(PsiElement element, PsiElement hook) {
      // The caret word has nothing meaningful after it, and its hook is followed by the closing
      // brace.
      return Objects.isNull(nextSiblingSkippingWhiteSpacesAndErrors(element)) &&
             isOfType(nextSiblingSkippingWhiteSpacesAndErrors(hook), PhpTokenTypes.chRBRACE);
    }

    @Nullable
    private static PsiElement nextSiblingSkippingWhiteSpacesAndErrors(PsiElement element) {
      return PhpPsiUtil.getNextSiblingByCondition(element, candidate -> !(candidate instanceof PsiErrorElement) && !(candidate instanceof PsiWhiteSpace));
    }

    /**
     * Inserts, after the accepted get or set, a parameter list for set plus the given body. It
     * then puts the caret before the inserted text's last character.
     */
    private static class PhpPropertyHookWithBodyInsertHandler implements InsertHandler<LookupElement> {
      private static final PhpPropertyHookWithBodyInsertHandler INSTANCE = new PhpPropertyHookWithBodyInsertHandler();

      @Override
      public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
        handleInsert(context, item, " {}");
      }

      /**
       * For a field typed int, accepting set inserts `(int $value) {}` and leaves the caret
       * between the braces, while get inserts only ` {}`. Self-class signatures in the declared
       * type are unsigned before printing; an untyped field gives `($value)`.
       */
      private static void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item, String body) {
        Editor editor = context.getEditor();
        Document document = editor.getDocument();
        // The lookup string is already in the document when the handler runs, so the caret offset
        // is just after the keyword.
        int offset = editor.getCaretModel().getOffset();
        PsiElement underCaret = context.getFile().findElementAt(offset);
        Field field = (Field)PhpPsiUtil.getParentByCondition(underCaret, Field.INSTANCEOF, PhpClass.INSTANCEOF);
        String typeText = "";
        if (field != null && !field.getDeclaredType().isEmpty()) {
          typeText = String.valueOf(PhpType.fromStrings(ContainerUtil.map(field.getDeclaredType().getTypes(),
                                                                          PhpTypeSignatureKey.SELF_CLASS::unsign))) +
                     " ";
        }
        String kw = getString(item);
        // Only set takes a parameter. The comparison uses the lookup string, which for these items
        // is the token text from getString.
        String parameter = kw.equals("get") ? "" : "(%s$value)".formatted(typeText);
        String toInsert = parameter + body;

        document.insertString(offset, toInsert);
        // Subtracting one puts the caret before the last inserted character. For the short body `
        // => ;` (5 characters) the caret lands before the semicolon, ready for the expression.
        editor.getCaretModel().moveToOffset(offset + toInsert.length() - 1);
      }

      @NotNull
      private static String getString(@NotNull LookupElement item) {
        return item.getLookupString();
      }
    }

    /**
     * Reuses the body handler with ` => ;`, so the short form gets the same parameter logic and
     * caret placement.
     */
    private static class PhpPropertyHookShortInsertHandler implements InsertHandler<LookupElement> {
      private static final PhpPropertyHookShortInsertHandler INSTANCE = new PhpPropertyHookShortInsertHandler();

      @Override
      public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
        PhpPropertyHookWithBodyInsertHandler.handleInsert(context, item, " => ;");
      }
    }
  }

  /**
   * Inside a declare directive it offers the directive names, spacing them by the code style
   * setting. In a colon-style declare body it offers enddeclare.
   */
  private static class PhpDeclareLevelCompletionProvider extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();

      if (isOfType(position.getParent(), PhpElementTypes.DECLARE_DIRECTIVE)) {
        Project project = position.getProject();
        PhpCodeStyleSettings settings = CodeStyle.getCustomSettings(parameters.getOriginalFile(), PhpCodeStyleSettings.class);
        // When the style asks for spaces around `=` in declare, names get the SPACE handler;
        // otherwise they get none.
        PhpSymbolInsertHandler insertHandler = settings.SPACE_AROUND_ASSIGNMENT_IN_DECLARE ? PhpSymbolInsertHandler.SPACE : null;
        for (String directive : getSupportedDeclareDirectives(project)) {
          result.addElement(LookupElementBuilder.create(directive).withInsertHandler(insertHandler));
        }
      }
      else {
        Declare declareStatement = PhpPsiUtil.getParentOfClass(position, Declare.class);
        if (declareStatement != null && getChildOfType(declareStatement, PhpTokenTypes.opCOLON) != null) {
          result.addElement(keywordElement(PhpTokenTypes.kwENDDECLARE, SEMICOLON));
        }
      }
    }
  }

  /**
   * Offers readonly before a namespace-qualified property type. A field list qualifies when its
   * modifier list exists and has neither readonly nor static; a promoted parameter qualifies when
   * it is not readonly.
   */
  private static final class PhpReadonlyBeforeFullyNamespacedPropertyTypeProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement element = parameters.getPosition().getOriginalElement();
      if (PhpLanguageFeature.READONLY_PROPERTIES.isSupported(element.getProject())) {
        PsiElement fieldsList =
          PhpPsiUtil.getParentByCondition(element,
                                          candidate -> (candidate instanceof PhpClassFieldsList || candidate instanceof PhpPromotedFieldParameterImpl),
                                          PhpClass.INSTANCEOF);

        if (fieldsList instanceof PhpClassFieldsList) {
          PhpModifierList modifierList = ((PhpClassFieldsList)fieldsList).getModifierList();
          if (modifierList != null && !modifierList.hasReadonly() && !modifierList.hasStatic()) {
            result.addElement(keywordElement("readonly"));
          }
        }
        else if (fieldsList instanceof PhpPromotedFieldParameterImpl && !((PhpPromotedFieldParameterImpl)fieldsList).isReadonly()) {
          result.addElement(keywordElement("readonly"));
        }
      }
    }
  }

  /**
   * strict_types needs scalar type hint support; without it only ticks and encoding are offered.
   */
  public static Collection<String> getSupportedDeclareDirectives(Project project) {
    if (PhpLanguageFeature.SCALAR_TYPE_HINTS.isSupported(project)) {
      return ALL_DIRECTIVES;
    }
    return DIRECTIVES_WITHOUT_SCALARS;
  }


  /**
   * Each token in the set becomes an item with the default handler from keywordElement(String).
   */
  private static void addAllElements(@NotNull final CompletionResultSet result, @NotNull final TokenSet tokenSet) {
    for (IElementType type : tokenSet.getTypes()) {
      result.addElement(keywordElement(type));
    }
  }


  /**
   * Like the other overload but with an explicit handler, which may be null to insert nothing
   * extra.
   */
  private static void addAllElements(@NotNull final CompletionResultSet result,
                                     @NotNull final TokenSet tokenSet,
                                     @Nullable final InsertHandler<LookupElement> insertHandler) {
    for (IElementType type : tokenSet.getTypes()) {
      result.addElement(keywordElement(type, insertHandler));
    }
  }


  @NotNull
  private static LookupElementBuilder keywordElement(@NotNull final IElementType token) {
    return keywordElement(getString(token));
  }

  /**
   * Creates a new PhpKeywordInsertHandler for the given token on each call.
   */
  @NotNull
  private static LookupElementBuilder keywordElementWithHandler(@NotNull final IElementType token) {
    return keywordElement(getString(token), new PhpKeywordInsertHandler(token));
  }

  @NotNull
  private static LookupElementBuilder keywordElement(@NotNull final IElementType token,
                                                     @Nullable final InsertHandler<LookupElement> insertHandler) {
    return keywordElement(getString(token), insertHandler);
  }

  /**
   * Plain keywords get PhpSymbolInsertHandler.SPACE unless a caller passes a handler of its own.
   */
  @NotNull
  private static LookupElementBuilder keywordElement(@NotNull final String keyword) {
    return keywordElement(keyword, PhpSymbolInsertHandler.SPACE);
  }

  /**
   * Every item is built here, in bold. A null handler means only the keyword text itself is
   * inserted.
   */
  @NotNull
  private static LookupElementBuilder keywordElement(@NotNull final String keyword,
                                                     @Nullable final InsertHandler<LookupElement> insertHandler) {
    return LookupElementBuilder
      .create(keyword)
      .withBoldness(true)
      .withInsertHandler(insertHandler);
  }

  /**
   * Derives the lookup text from the token's debug name. "function keyword" becomes "function"; a
   * name without the suffix, such as an operator token, is returned as is.
   */
  @NotNull
  static String getString(@NotNull final IElementType token) {
    final String tokenString = token.toString();
    return tokenString.endsWith(KEYWORD_SUFFIX)
           ? tokenString.substring(0, tokenString.length() - KEYWORD_SUFFIX.length())
           : tokenString;
  }
}
