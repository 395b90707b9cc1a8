/*
 * Builds the relevance ordering and the smart-completion filtering for PHP code completion.
 * addPhpSorting starts from the platform's default sorter and inserts a chain of named
 * LookupElementWeigher instances, each placed relative to a weigher already in the chain, then
 * installs that sorter on the result set. A PhpReceiver, worked out by getReceiverInternal from
 * the syntax around the caret (parameter, throw, return or yield, foreach, operator, assignment,
 * comparison or ternary), supplies an expected type and name. The receiver type and name weighers
 * rank elements against them. In smart completion, the wrappers from wrapResult and
 * wrapMemorableResult drop elements whose type does not fit that same receiver, which is cached in
 * the ProcessingContext.
 */
package com.jetbrains.php.completion;

import com.google.common.collect.ImmutableMap;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionSorter;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementDecorator;
import com.intellij.codeInsight.lookup.LookupElementWeigher;
import com.intellij.codeInsight.lookup.WeighingContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.Strings;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.completion.expectedArguments.PhpExpectedFunctionArgumentLookupElement;
import com.jetbrains.php.config.PhpExtensionStatisticsManager;
import com.jetbrains.php.config.PhpExtensionsManager;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocExpectedExceptionTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocThrowsTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCompletionSorting {
  /**
   * Matches a catch clause, a PHPDoc throws tag or an expected-exception tag; getReceiverInternal
   * uses it to expect Throwable in those places.
   */
  private static final Condition<PsiElement> EXCEPTION_POSITION = Conditions.or(Catch.INSTANCEOF,
                                                                                Conditions.or(PhpDocThrowsTag.INSTANCEOF,
                                                                                              PhpDocExpectedExceptionTag.INSTANCEOF));
  /**
   * Matches return and yield ancestors, so both take their expected type from the enclosing
   * function's declared type.
   */
  private static final Condition<PsiElement> RETURN_OR_YIELD = Conditions.or(PhpReturn.INSTANCEOF, PhpYield.INSTANCEOF);
  private static final PhpType INT_FLOAT_TYPE = new PhpType().add(PhpType.INT).add(PhpType.FLOAT);
  private static final PhpType GENERATOR_TYPE = new PhpType().add("\\Generator");
  /**
   * Expected operand type for each compound assignment operator; for example, .= expects string,
   * += expects int|float and %= expects int. getReceiverInternal looks up the operator here, and
   * an operator missing from the map yields a null type, which later code treats as no receiver
   * type.
   */
  private static final Map<IElementType, PhpType> ASSIGNMENT_OPERATION_TYPE_TO_PHP_TYPE = ImmutableMap.<IElementType, PhpType>builder()
    .put(PhpTokenTypes.opCONCAT_ASGN, PhpType.STRING)
    .put(PhpTokenTypes.opPLUS_ASGN, INT_FLOAT_TYPE)
    .put(PhpTokenTypes.opMINUS_ASGN, INT_FLOAT_TYPE)
    .put(PhpTokenTypes.opMUL_ASGN, INT_FLOAT_TYPE)
    .put(PhpTokenTypes.opDIV_ASGN, INT_FLOAT_TYPE)
    .put(PhpTokenTypes.opREM_ASGN, PhpType.INT)
    .put(PhpTokenTypes.opEXP_ASGN, INT_FLOAT_TYPE)
    .put(PhpTokenTypes.opBIT_AND_ASGN, PhpType.INT)
    .put(PhpTokenTypes.opBIT_OR_ASGN, PhpType.INT)
    .put(PhpTokenTypes.opBIT_XOR_ASGN, PhpType.INT)
    .put(PhpTokenTypes.opSHIFT_LEFT_ASGN, PhpType.INT)
    .put(PhpTokenTypes.opSHIFT_RIGHT_ASGN, PhpType.INT)
    .build();

  /**
   * Lower weights sort first, so returning true pushes an element down; a lookup string such as
   * "__construct" gets true and drops below plain names.
   */
  private static final LookupElementWeigher DISPREFER_MAGIC_WEIGHER = new LookupElementWeigher("phpDispreferMagic") {
    @Override
    public @NotNull Boolean weigh(@NotNull LookupElement element) {
      return element.getLookupString().startsWith("__");
    }
  };

  private static final LookupElementWeigher DISPREFER_NON_BUNDLED_EXTENSION = new LookupElementWeigher("phpDispreferNonBundledExtension") {
    @Override
    public @NotNull Boolean weigh(@NotNull LookupElement element) {
      // Only named PHP elements have an extension priority; any other object gets a null priority
      // and so is never dispreferred here.
      PhpNamedElement namedElement = ObjectUtils.tryCast(element.getObject(), PhpNamedElement.class);
      PhpExtensionStatisticsManager.Priority priority = namedElement != null
                                                        ? PhpExtensionsManager.getStatisticsManagerInstance().getPriority(namedElement)
                                                        : null;
      return priority == PhpExtensionStatisticsManager.Priority.LOW;
    }
  };

  private static final LookupElementWeigher DISPREFER_SUPERGLOBALS_WEIGHER = new LookupElementWeigher("phpDispreferSuperglobals") {
    @Override
    public @NotNull Boolean weigh(@NotNull LookupElement element) {
      // Unwrapping first lets decorated variable items still be recognised as PhpLookupElement.
      element = unwrapLookupElement(element);
      PhpNamedElement namedElement = element instanceof PhpLookupElement ? ((PhpLookupElement)element).getNamedElement() : null;
      // Only variables are dispreferred; a function or constant whose name collides with a
      // superglobal keeps weight false.
      if (!(namedElement instanceof Variable)) {
        return false;
      }
      String name = element.getLookupString();
      // Covers superglobals, magic predefined variables and per-file predefined variables, all
      // matched against the lookup string.
      return PhpLangUtil.isSuperGlobal(name) || PhpLangUtil.isMagicPredefinedVariable(name) ||
             PhpLangUtil.FILE_PREDEFINED_VARIABLES_SET.contains(name);
    }
  };

  private static final LookupElementWeigher DISPREFER_NON_APPLICABLE_WEIGHER = new LookupElementWeigher("phpDispreferNonApplicable") {
    @Override
    public @NotNull Boolean weigh(@NotNull LookupElement element) {
      element = unwrapLookupElement(element);
      // Elements marked not applicable get true and sort after applicable ones; anything that is
      // not a PhpLookupElement stays at false.
      return element instanceof PhpLookupElement && !((PhpLookupElement)element).isApplicable();
    }
  };

  private static final LookupElementWeigher DISPREFER_CLASS_ELEMENTS = new LookupElementWeigher("phpDispreferClassElements") {
    @Override
    public @NotNull Boolean weigh(@NotNull LookupElement element) {
      element = unwrapLookupElement(element);
      // Reads the PhpLookupElement's own class-element flag; this weigher is placed before the
      // platform's prefix weigher, so the flag outranks prefix matching.
      return element instanceof PhpLookupElement && ((PhpLookupElement)element).myIsClassElement;
    }
  };

  private static final LookupElementWeigher DISPREFER_DEPRECATED_OR_INTERNAL_WEIGHER =
    new LookupElementWeigher("phpDispreferDeprecatedOrInternal") {
      @Override
      public @NotNull Boolean weigh(@NotNull LookupElement element) {
        PhpNamedElement namedElement = ObjectUtils.tryCast(element.getObject(), PhpNamedElement.class);
        // Elements that are not PHP named elements, such as keyword strings, are never
        // dispreferred.
        return namedElement != null && (namedElement.isDeprecated() || namedElement.isInternal());
      }
    };

  private static final LookupElementWeigher PHP_OPENING_TAG_WEIGHER = new LookupElementWeigher("phpOpeningTag") {
    @Override
    public @NotNull Boolean weigh(@NotNull LookupElement element) {
      // Compares by identity, not by content, so only a lookup string that is the very same String
      // instance as this literal gets false and is lifted to the top.
      return !Strings.areSameInstance(element.getLookupString(), "php");
    }
  };

  private static final LookupElementWeigher THIS_WEIGHER = new LookupElementWeigher("phpThis") {
    @Override
    public @NotNull Boolean weigh(@NotNull LookupElement element) {
      // The "this" item gets false and sorts ahead of every other element this weigher sees.
      return !"this".equals(element.getLookupString());
    }
  };

  private static final LookupElementWeigher EXPECTED_FUNCTION_ARGUMENTS_WEIGHER =
    new LookupElementWeigher("phpPredefinedFunctionArguments") {
      @Override
      public @NotNull Integer weigh(@NotNull LookupElement element) {
        element = unwrapLookupElement(element);
        // Expected-argument items sort by their own order value (0 before 1 and so on); every
        // other element gets Integer.MAX_VALUE and therefore follows all of them.
        return element instanceof PhpExpectedFunctionArgumentLookupElement ?
               ((PhpExpectedFunctionArgumentLookupElement)element).getOrder() :
               Integer.MAX_VALUE;
      }
    };

  private static final LookupElementWeigher PREFER_PHP_VERSION_CONSTANTS_IN_VERSION_COMPARE =
    new LookupElementWeigher("phpVersionConstantsInVersionCompare") {
      @Override
      public Boolean weigh(@NotNull LookupElement element) {
        element = unwrapLookupElement(element);
        // Inside a version_compare version argument, the phpversion function and PHP_VERSION
        // constant get false and move ahead of everything else.
        return !element.getLookupString().equals("phpversion") && !element.getLookupString().equals("PHP_VERSION");
      }
    };

  private static final LookupElementWeigher MARKER_EXPECTED_FUNCTION_ARGUMENTS_WEIGHER = new
    LookupElementWeigher("phpMarkPredefinedFunctionArguments") {
      @Override
      public @Nullable Boolean weigh(@NotNull LookupElement element) {
        element = unwrapLookupElement(element);
        // Expected-argument items get false, and every other element gets null, so this weigher
        // only sets a definite weight for those items.
        if (element instanceof PhpExpectedFunctionArgumentLookupElement) {
          return false;
        }
        else {
          return null;
        }
      }
    };

  private static final LookupElementWeigher DEFAULT_KEYWORD_IN_MATCH_EXPRESSION_WEIGHER = new
    LookupElementWeigher("phpDefaultKeywordInMatchExpression") {
      @Override
      public @Nullable Boolean weigh(@NotNull LookupElement element) {
        element = unwrapLookupElement(element);

        // Only the "default" keyword gets a definite weight here; addPhpSorting installs this
        // weigher only when the caret is inside a match arm.
        if (element.getLookupString().equals("default")) {
          return false;
        } else {
          return null;
        }
      }
    };

  /**
   * Prefers keywords that fit the surrounding statement: a matching keyword gets false and every
   * other element, including non-string objects, gets true.
   */
  private static final class PhpPreferKeywordsByContext extends LookupElementWeigher {
    /**
     * Stops the upward search at any expression other than a constant reference, so only a keyword
     * typed alone as a bare statement finds its enclosing Statement.
     */
    private static final Condition<PsiElement> DIRECT_STATEMENT_CONDITION = Conditions.and(
      Conditions.not(ConstantReference.class::isInstance),
      PhpExpression.INSTANCEOF);
    /**
     * Strings of the const/function keyword tokens and of all modifier tokens, used to lift those
     * keywords when the caret is in a field type position.
     */
    private static final Set<String> CLASS_LEVEL_KEYWORDS = ContainerUtil.map2Set(
      TokenSet.orSet(PhpKeywordsCompletionContributor.CONST_FUNCTION, PhpTokenTypes.tsMODIFIERS).getTypes(),
      token -> PhpKeywordsCompletionContributor.getString(token));
    private final PsiElement myPosition;

    private PhpPreferKeywordsByContext(PsiElement position) {
      super("phpPreferKeywordsByContext");
      myPosition = position;
    }

    @Override
    public @Nullable Boolean weigh(@NotNull LookupElement element) {
      // Keyword items carry their keyword text as a String object; every other object skips all
      // checks and returns true.
      String object = ObjectUtils.tryCast(element.getObject(), String.class);
      if (object != null) {
        Statement positionStatement = (Statement)PhpPsiUtil.getParentByCondition(myPosition, false, 
                                                                                 Statement.INSTANCEOF, 
                                                                                 DIRECT_STATEMENT_CONDITION);
        // Example: typing "el" on the statement right after an if or elseif block lifts else and
        // elseif.
        if ((object.equals("else") || object.equals("elseif")) && positionStatement != null &&
            PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(positionStatement, true),
                                PhpElementTypes.IF, PhpElementTypes.ELSE_IF)) {
          return false;
        }

        GroupStatement parentGroupStatement = positionStatement != null ? ObjectUtils.tryCast(positionStatement.getParent(), GroupStatement.class) : null;
        // Lifts return-like keywords only when the caret's plain statement is the last one in its
        // group and lies inside a function.
        if (PhpKeywordsCompletionContributor.isReturnCompletionItem(object) && parentGroupStatement != null &&
            PhpPsiUtil.isOfType(positionStatement, PhpElementTypes.STATEMENT) &&
            ArrayUtil.getLastElement(parentGroupStatement.getStatements()) == positionStatement &&
            PhpPsiUtil.getParentOfClass(positionStatement, Function.class) != null) {
          return false;
        }

        // Inside a switch case body, case and default are lifted when the previous statement is a
        // return or break, since the case is finished there.
        if ((object.equals("case") || object.equals("default")) && parentGroupStatement != null &&
            parentGroupStatement.getParent() instanceof PhpCase &&
            PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(positionStatement, true),
                                PhpElementTypes.RETURN, PhpElementTypes.BREAK)) {
          return false;
        }
        
        if (CLASS_LEVEL_KEYWORDS.contains(object) && PhpKeywordsCompletionContributor.IN_FIELD_TYPE.accepts(myPosition)) {
          return false;
        }
      }
      return true;
    }
  }

  private static final LookupElementWeigher PREFER_IMPORTED_CLASSES = new LookupElementWeigher("phpPreferImportedClasses") {
    @Override
    public @NotNull Boolean weigh(@NotNull LookupElement element) {
      // Elements backed by a use statement get false and sort before other class candidates;
      // addPhpSorting places this just after liftShorter.
      return !(element.getObject() instanceof PhpUse);
    }
  };

  /**
   * Ranks class members by whether their static-ness matches the kind of member reference being
   * completed; non-members get true and sort with mismatched members.
   */
  private static final class PhpMemberReferenceStateTypeWeigher extends LookupElementWeigher {
    /**
     * The weigher has no per-call state, so two shared instances serve every completion.
     */
    private static final PhpMemberReferenceStateTypeWeigher STATIC_INSTANCE = new PhpMemberReferenceStateTypeWeigher(true);
    private static final PhpMemberReferenceStateTypeWeigher DYNAMIC_INSTANCE = new PhpMemberReferenceStateTypeWeigher(false);

    private final boolean myMemberReferenceStatic;

    private PhpMemberReferenceStateTypeWeigher(boolean memberReferenceStatic) {
      super("phpMemberReferenceStateTypeWeigher");
      myMemberReferenceStatic = memberReferenceStatic;
    }

    @Override
    public @Nullable Boolean weigh(@NotNull LookupElement element) {
      PhpClassMember member = ObjectUtils.tryCast(element.getObject(), PhpClassMember.class);
      // For a static reference such as Foo::, static members get false and instance members true;
      // for $obj-> the reverse holds.
      return member == null || member.getModifier().isStatic() != myMemberReferenceStatic;
    }

    private static PhpMemberReferenceStateTypeWeigher create(PhpModifier.State referenceType) {
      // Any state other than STATIC maps to the dynamic instance; addPhpSorting never calls this
      // with PARENT.
      return referenceType == PhpModifier.State.STATIC ? STATIC_INSTANCE : DYNAMIC_INSTANCE;
    }
  }

  /**
   * Strips one decorator layer so weighers can see the PHP lookup element inside; a
   * PrioritizedLookupElement is returned as is, and nested decorators are unwrapped only once.
   */
  public static @NotNull LookupElement unwrapLookupElement(@NotNull LookupElement element) {
    return element instanceof LookupElementDecorator && !(element instanceof PrioritizedLookupElement)
           ? ((LookupElementDecorator)element).getDelegate()
           : element;
  }

  private PhpCompletionSorting() {  }

  public static @NotNull CompletionResultSet addPhpSorting(@NotNull CompletionParameters parameters, 
                                                           @NotNull CompletionResultSet result) {
    // Each later weighBefore or weighAfter names an anchor that is either a default weigher or one
    // added by an earlier call here, so these calls depend on their order.
    CompletionSorter sorter = CompletionSorter.defaultSorter(parameters, result.getPrefixMatcher());

    sorter = sorter.weighBefore("prefix", DISPREFER_CLASS_ELEMENTS);
    sorter = sorter.weighBefore("templates", DISPREFER_SUPERGLOBALS_WEIGHER);
    sorter = sorter.weighAfter("templates", PHP_OPENING_TAG_WEIGHER);
    sorter = sorter.weighAfter("stats", THIS_WEIGHER);
    sorter = sorter.weighBefore("stats", DISPREFER_NON_BUNDLED_EXTENSION);
    // Anchored on the weigher added just above, so non-applicable elements are weighed before
    // extension priority, which in turn comes before statistics.
    sorter = sorter.weighBefore("phpDispreferNonBundledExtension", DISPREFER_NON_APPLICABLE_WEIGHER);
    sorter = sorter.weighAfter("phpThis", DISPREFER_MAGIC_WEIGHER);
    sorter = sorter.weighAfter("phpDispreferMagic", DISPREFER_DEPRECATED_OR_INTERNAL_WEIGHER);
    // The original element ties the keyword weigher to the real file rather than the completion
    // copy.
    PsiElement position = parameters.getPosition().getOriginalElement();
    sorter = sorter.weighAfter("phpDispreferDeprecatedOrInternal", new PhpPreferKeywordsByContext(position));

    // Expects the unmodified position, unlike the keyword weigher, because it inspects the call
    // being edited.
    if (PhpCompletionContributor.isVersionCompareVersionArgument(parameters.getPosition())) {
      sorter = sorter.weighAfter("phpPreferKeywordsByContext", PREFER_PHP_VERSION_CONSTANTS_IN_VERSION_COMPARE);
    }

    PhpReceiver receiver = getReceiver(parameters);
    // An ambiguous or missing receiver type gives no useful ranking, so the type weigher is added
    // only for a definite type.
    if (receiver.type != null && !receiver.type.isAmbiguous()) {
      // Looks for a new expression between the caret and the enclosing statement; inside one,
      // PhpReceiverTypeWeigher also weighs classes by type.
      boolean inNew = PhpPsiUtil.getParentByCondition(position, NewExpression.INSTANCEOF, Statement.INSTANCEOF) != null;
      sorter = sorter.weighBefore("liftShorter", new PhpReceiverTypeWeigher(receiver, inNew));
      // Expected-argument order is weighed ahead of receiver type, and the marker follows it; both
      // branches add the marker, which the match-arm weigher below anchors on.
      sorter = sorter.weighBefore("phpReceiverType", EXPECTED_FUNCTION_ARGUMENTS_WEIGHER);
      sorter = sorter.weighAfter("phpPredefinedFunctionArguments", MARKER_EXPECTED_FUNCTION_ARGUMENTS_WEIGHER);
    }
    else {
      sorter = sorter.weighBefore("liftShorter", EXPECTED_FUNCTION_ARGUMENTS_WEIGHER);
      sorter = sorter.weighAfter("phpPredefinedFunctionArguments", MARKER_EXPECTED_FUNCTION_ARGUMENTS_WEIGHER);
    }

    PhpMatchArm matchArm = (PhpMatchArm)PhpPsiUtil.getParentByCondition(position, PhpMatchArm.class::isInstance, Statement.INSTANCEOF);
    if (matchArm != null) {
      // Anchored on the marker weigher, which both branches above always add, so this anchor
      // always exists.
      sorter = sorter.weighAfter("phpMarkPredefinedFunctionArguments", DEFAULT_KEYWORD_IN_MATCH_EXPRESSION_WEIGHER);
    }

    if (receiver.name != null) {
      // Name matching is weighed just ahead of the "this" weigher; a null name, as in
      // PhpReceiver.EMPTY, skips it.
      sorter = sorter.weighBefore("phpThis", new PhpReceiverNameWeigher(receiver.name, receiver.dispreferSameName));
    }
    sorter = sorter.weighAfter("liftShorter", PREFER_IMPORTED_CLASSES);
    PsiElement parent = position.getParent();
    if (parent instanceof MemberReference) {
      PhpModifier.State type = ((MemberReference)parent).getReferenceType();
      // References through parent:: are left unweighted by static-ness, since both kinds of member
      // can be called that way.
      if (type != PhpModifier.State.PARENT) {
        sorter = sorter.weighAfter("phpPreferImportedClasses", PhpMemberReferenceStateTypeWeigher.create(type));
      }
    }

    return result.withRelevanceSorter(sorter);
  }

  private static @NotNull PhpReceiver getReceiver(CompletionParameters parameters) {
    PhpReceiver receiver = getReceiverInternal(parameters);
    // With strict_types on and a purely scalar expected type, the type weigher and smart filter
    // require real type intersection instead of convertibility. PhpReceiver.EMPTY has a null type,
    // so the shared instance is never changed here.
    if (receiver.type != null && isStrictTypes(parameters.getPosition()) && isScalarType(receiver.type)) {
      receiver.strictComparison = true;
      // Example: an expected float becomes float|int, so int values still intersect under strict
      // comparison.
      if (PhpType.intersects(PhpType.FLOAT, receiver.type)) {
        // with strict types int argument might be accepted when float argument is expected
        receiver.type = new PhpType().add(receiver.type).add(PhpType.INT);
      }
    }
    return receiver;
  }

  private static boolean isStrictTypes(PsiElement position) {
    PhpFile file = PhpPsiUtil.getParentOfClass(position, PhpFile.class);
    return file != null && PhpCodeInsightUtil.isStrictTypes(file);
  }

  private static boolean isScalarType(@NotNull PhpType type) {
    if (PhpType.intersects(type, PhpType.SCALAR)) {
      // Drops null, scalar and true types; an empty remainder means the type was only scalars. For
      // example, int|null gives true and int|Foo gives false.
      return type.filterNull().filter(PhpType.SCALAR).filter(PhpType.TRUE).isEmpty();
    }
    return false;
  }

  private static @NotNull PhpReceiver getReceiverInternal(CompletionParameters parameters) {
    PsiElement position = parameters.getPosition();

    //array value
    PsiElement parent = position.getParent();
    // A caret inside an array literal value has no single expected type, so no receiver is built.
    if (parent != null && PhpPsiUtil.isOfType(parent.getParent(), PhpElementTypes.ARRAY_VALUE)) {
      return PhpReceiver.EMPTY;
    }

    Parameter parameter = PhpWorkaroundUtil.getFunctionParameter(position);
    if (parameter != null) {
      // A variadic parameter typed int[] expects int for each argument, hence the unpluralize. The
      // parameter's name feeds the name weigher without dispreferring equal names.
      PhpType type = parameter.isVariadic() ? parameter.getType().unpluralize() : parameter.getType();
      return new PhpReceiver(getGlobalType(type, position.getProject()), parameter.getName(), false);
    }

    // The search stops at the enclosing group statement, so only a throw in the current block
    // counts.
    PhpThrowExpression throwExpression = (PhpThrowExpression)PhpPsiUtil.getParentByCondition(position, PhpThrowExpression.class::isInstance, GroupStatement.INSTANCEOF);
    if (throwExpression != null) {
      // Stops at a class boundary, so a throw directly in a class-level initializer falls through
      // to plain Throwable.
      Function function = (Function)PhpPsiUtil.getParentByCondition(throwExpression, Function.INSTANCEOF, PhpClass.INSTANCEOF);
      if (function != null) {
        PhpReceiver receiver = new PhpReceiver();
        PhpDocComment comment = function.getDocComment();
        if (comment != null) {
          PhpType exceptions = new PhpType();
          for (PhpType exception : comment.getExceptionClasses()) {
            exceptions.add(exception);
          }
          // Collects every @throws class from the function's doc comment; without a doc comment
          // the type stays null and only the name "e" is weighed.
          receiver.type = getGlobalType(exceptions, position.getProject());
        }
        receiver.name = "e";
        receiver.dispreferSameName = false;
        return receiver;
      }
      // A throw outside any function expects any Throwable; an empty name matches nothing in
      // particular.
      return new PhpReceiver(PhpType.THROWABLE, "", false);
    }

    PsiElement exceptionPosition = PhpPsiUtil.getParentByCondition(position, EXCEPTION_POSITION, GroupStatement.INSTANCEOF);
    if (exceptionPosition != null) {
      return new PhpReceiver(PhpType.THROWABLE, "", false);
    }

    PsiElement returnOrYield = PhpPsiUtil.getParentByCondition(position, RETURN_OR_YIELD, GroupStatement.INSTANCEOF);
    if (returnOrYield != null) {
      Function function = (Function)PhpPsiUtil.getParentByCondition(returnOrYield, Function.INSTANCEOF, PhpClass.INSTANCEOF);
      if (function != null) {
        // The function's declared type is the expected type; the receiver name is the function's
        // own name with dispreferSameName on, so a recursive call to itself is pushed down.
        PhpType returnType = getGlobalType(function.getType(), position.getProject());
        if (returnOrYield instanceof PhpYield) {
          // For yield, removing the Generator type and unpluralizing turns a declared
          // \Generator|int[] into int, the yielded value type.
          returnType = returnType.filter(GENERATOR_TYPE).unpluralize();
        }
        return new PhpReceiver(returnType, function.getName(), true);
      }
      return PhpReceiver.EMPTY;
    }

    ForeachStatement foreach = (ForeachStatement)PhpPsiUtil.getParentByCondition(position, ForeachStatement.INSTANCEOF, GroupStatement.INSTANCEOF);
    // Only the iterated expression of a foreach expects array or Traversable; the key and value
    // variables fall through to the expression walk below.
    if (foreach != null && PsiTreeUtil.isAncestor(foreach.getArray(), position, true)) {
      return new PhpReceiver(PhpType.ARRAY_TRAVERSABLE_TYPE, "array", false);
    }

    // Climbs through expression ancestors up to the enclosing statement, skipping parentheses, new
    // and references, and stops at the first operator or assignment it recognises.
    PhpExpression e = (PhpExpression)PhpPsiUtil.getParentByCondition(position, PhpExpression.INSTANCEOF, Statement.INSTANCEOF);
    while (e != null) {
      if (e instanceof ParenthesizedExpression || e instanceof NewExpression || e instanceof PhpReference) {
        e = (PhpExpression)PhpPsiUtil.getParentByCondition(e, PhpExpression.INSTANCEOF, Statement.INSTANCEOF);
        continue;
      }
      if (PhpPsiUtil.isOfType(e, PhpElementTypes.MULTIPLICATIVE_EXPRESSION)) {
        return new PhpReceiver(INT_FLOAT_TYPE, "", false);
      }
      else if (PhpPsiUtil.isOfType(e, PhpElementTypes.ADDITIVE_EXPRESSION)) {
        BinaryExpression be = (BinaryExpression)e;
        // The + operator is also array union: if either side is an array, + expects array, while -
        // gives no receiver; otherwise both expect int|float.
        if (isArray(be.getLeftOperand()) || isArray(be.getRightOperand())) {
          if (be.getOperationType() == PhpTokenTypes.opPLUS) {
            return new PhpReceiver(PhpType.ARRAY, "", false);
          }
          return PhpReceiver.EMPTY;
        }
        return new PhpReceiver(INT_FLOAT_TYPE, "", false);
      }
      else if (PhpPsiUtil.isOfType(e, PhpElementTypes.CONCATENATION_EXPRESSION)) {
        return new PhpReceiver(PhpType.STRING, "", false);
      }
      else if (PhpPsiUtil.isOfType(e, PhpElementTypes.LOGICAL_EXPRESSION, PhpElementTypes.LITERAL_LOGICAL_EXPRESSION)) {
        return new PhpReceiver(PhpType.BOOLEAN, "", false);
      }
      else if (PhpPsiUtil.isOfType(e, PhpElementTypes.BIT_EXPRESSION, PhpElementTypes.SHIFT_EXPRESSION)) {
        return new PhpReceiver(PhpType.INT, "", false);
      }
      else if (e instanceof SelfAssignmentExpression) {
        IElementType operationType = ((SelfAssignmentExpression)e).getOperationType();
        // Operators missing from the map give a null type, which callers treat as no receiver
        // type.
        PhpType assignedType = ASSIGNMENT_OPERATION_TYPE_TO_PHP_TYPE.get(operationType);
        return new PhpReceiver(assignedType, "", false);
      }
      else if (e instanceof AssignmentExpression) {
        PhpPsiElement variable = ((AssignmentExpression)e).getVariable();
        // Completing inside the assigned-to side gives no receiver; only the right-hand side takes
        // the target variable's type.
        if (variable instanceof PhpTypedElement && !PsiTreeUtil.isAncestor(variable, position, false)) {
          PhpReceiver receiver = new PhpReceiver();
          if (variable instanceof Variable) {
                PhpType variableType = new PhpType().add(((Variable)variable).getDocType());
                PsiElement originalPosition = parameters.getOriginalPosition();
                if (originalPosition != null) {
                  for (PhpNamedElement declaration : VariableImpl.collectDeclarations(position, false, variable.getName())) {
                    // Skips declarations that contain the caret, so the assignment being typed
                    // does not feed its own type into the expected type.
                    if (!PsiTreeUtil.isAncestor(declaration.getParent(), originalPosition, false)) {
                      variableType.add(declaration.getType());
                    }
                  }
                }
                receiver.type = getGlobalType(variableType, position.getProject());
              } else {
                // Foo::$bar is 'variable' at the same time
                receiver.type = getGlobalType(((PhpTypedElement)variable).getType(), position.getProject());
              }
          receiver.name = variable.getName();
          // For $x = ..., the variable $x itself is pushed down by the name weigher; for field
          // references such as $this->x it is not.
          receiver.dispreferSameName = !(variable instanceof FieldReference);
          return receiver;
        }
        // An assignment whose target is untyped or contains the caret ends the walk with no
        // receiver.
        break;
      }
      else if (e instanceof BinaryExpression && PhpPsiUtil.isOfType(e, PhpElementTypes.EQUALITY_EXPRESSION, PhpElementTypes.RELATIONAL_EXPRESSION)) {
        // In a comparison like $a === <caret>, the other operand's type and name become the
        // receiver.
        PsiElement oppositeOperand = getOppositeOperand(position, (BinaryExpression)e);
        return createReceiverFromOppositeOperand(position.getProject(), oppositeOperand);
      }
      else if (e instanceof TernaryExpression && !PsiTreeUtil.isAncestor(((TernaryExpression)e).getCondition(), position, false)) {
        PhpPsiElement trueVariant = ((TernaryExpression)e).getTrueVariant();
        PsiElement oppositeOperand = !PsiTreeUtil.isAncestor(trueVariant, position, false)
                                     ? trueVariant
                                     : ((TernaryExpression)e).getFalseVariant();

        return createReceiverFromOppositeOperand(position.getProject(), oppositeOperand);
      }
      // Any other expression kind ends the walk without a receiver.
      break;
    }
    return PhpReceiver.EMPTY;
  }

  private static @NotNull PhpReceiver createReceiverFromOppositeOperand(@NotNull Project project, @Nullable PsiElement oppositeOperand) {
    PhpReceiver receiver = new PhpReceiver();

    // A null operand, which occurs when every operand contains the caret, yields a receiver with
    // no type and no name.
    if (oppositeOperand != null) {
      if (oppositeOperand instanceof PhpTypedElement) {
        receiver.type = getGlobalType(((PhpTypedElement)oppositeOperand).getType(), project);
      }
      if (oppositeOperand instanceof PhpNamedElement) {
        receiver.name = ((PhpNamedElement)oppositeOperand).getName();
        // Comparing a value with itself is pointless, so an equal name is dispreferred.
        receiver.dispreferSameName = true;
      }
    }
    return receiver;
  }

  private static PsiElement getOppositeOperand(PsiElement position, BinaryExpression expression) {
    // Returns the first unwrapped operand not containing the caret, or null when none qualifies.
    return ContainerUtil.find(
      PhpCompletionContributor.unwrapOperands(expression),
      candidate -> !PsiTreeUtil.isAncestor(candidate, position, false)
    );
  }

  private static @NotNull PhpType getGlobalType(@NotNull PhpType type, @NotNull Project project) {
    // Resolves the type to global names and drops unknown parts, so comparisons are not spoiled by
    // unresolved pieces.
    return type.global(project).filterUnknown();
  }

  private static boolean isArray(@Nullable PsiElement e) {
    if (e instanceof PhpTypedElement) {
      PhpType type = getGlobalType(((PhpTypedElement)e).getType(), e.getProject());
      // Counts as an array only when the operand's type is definite and convertible to array;
      // ambiguous types never qualify.
      if (!type.isAmbiguous() && PhpType.ARRAY.isConvertibleFromGlobal(e.getProject(), type)) return true;
    }
    return false;
  }

  private static @NotNull PhpType getType(@NotNull LookupElement element) {
    PhpType type = null;
    if (element instanceof PhpLookupElement) {
      // PHP lookup elements carry their own type; other elements fall back to the object's global
      // type, and the "function" keyword is treated as callable.
      type = ((PhpLookupElement)element).getPhpType();
    }
    else {
      Object object = element.getObject();
      if (object instanceof PhpTypedElement) {
        type = ((PhpTypedElement)object).getGlobalType();
      }
      else if (isFunctionKeyword(object)) {
        type = PhpType.CALLABLE;
      }
    }
    // Elements with no type get EMPTY rather than null, so callers can always call filter and
    // isAmbiguous.
    return type != null ? type.filterUnknown() : PhpType.EMPTY;
  }

  /**
   * Mutable holder of the expected type and name at the caret; type and name may be null, and the
   * shared EMPTY instance has both null.
   */
  private static class PhpReceiver {
    public static final PhpReceiver EMPTY = new PhpReceiver();
    public PhpType type;
    public String name;
    public boolean dispreferSameName;
    public boolean strictComparison;

    PhpReceiver() {
    }

    PhpReceiver(PhpType type, String name, boolean dispreferSameName) {
      this.type = type;
      this.name = name;
      this.dispreferSameName = dispreferSameName;
    }
  }

  /**
   * Ranks elements by the TypeCompatibility of their type with the receiver type; addPhpSorting
   * adds it only for a non-null, unambiguous receiver type.
   */
  private static final class PhpReceiverTypeWeigher extends LookupElementWeigher {
    private final PhpType myReceiverType;
    private final boolean myInNew; //true if the position is inside a new expression
    private final boolean myStrictComparison;

    private PhpReceiverTypeWeigher(@NotNull PhpReceiver receiver, boolean inNew) {
      super("phpReceiverType");
      myReceiverType = receiver.type;
      myInNew = inNew;
      myStrictComparison = receiver.strictComparison;
    }

    @Override
    public @Nullable TypeCompatibility weigh(@NotNull LookupElement element) {
      element = unwrapLookupElement(element);

      if (element instanceof PhpSmartFunctionParametersLookupElement) {
        // function parameter suggestions are always ranked as matching the receiver type
        return TypeCompatibility.INTERSECTS;
      }

      // For PHP lookup elements the named element is weighed; otherwise the element's own object
      // is.
      Object object = element instanceof PhpLookupElement
                      ? ((PhpLookupElement)element).getNamedElement()
                      : element.getObject();
      // Classes and use statements that resolve to classes are weighed by type only inside a new
      // expression, since elsewhere a class name is not a value of that class type.
      if (object == null || isFunctionKeyword(object)
          || object instanceof PhpTypedElement &&
             (myInNew || !(object instanceof PhpClass)
              && !(object instanceof PhpUse && PhpUseImpl.resolvesToClass((PhpUse)object)))) {
        PhpType type = getType(element);
        if (!type.isAmbiguous()) {
          if (PhpType.intersects(myReceiverType, type)) {
            // Built-in keywords such as the "function" keyword or built-in global constants rank
            // as COMPATIBLE_KEYWORD, ahead of other intersecting elements.
            return isKeywordReference(object) ? TypeCompatibility.COMPATIBLE_KEYWORD : TypeCompatibility.INTERSECTS;
          }
          Project project = getProject(element);
          if (project != null) {
            // Under strict comparison, convertible types are ranked INCOMPATIBLE, matching the
            // smart filter's intersection rule.
            return !myStrictComparison && myReceiverType.isConvertibleFromGlobal(project, type)
                   ? TypeCompatibility.CONVERTIBLE
                   : TypeCompatibility.INCOMPATIBLE;
          }
        }
      }
      // Ambiguous types, objects excluded by the class rule, and elements without a project all
      // land here.
      return TypeCompatibility.UNKNOWN;
    }

    private static boolean isKeywordReference(Object object) {
      if (isFunctionKeyword(object)) {
        return true;
      }
      // True only for a Constant in the global namespace whose name is a built-in constant, or for
      // the "function" keyword.
      return object instanceof PhpNamedElement &&
             PhpLangUtil.isGlobalNamespaceFQN(((PhpNamedElement)object).getNamespaceName()) &&
             object instanceof Constant &&
             PhpLangUtil.isBuiltInConstant(((Constant)object).getName());
    }
  }

  private static boolean isFunctionKeyword(Object object) {
    return object instanceof String && object.equals("function");
  }

  private static @Nullable Project getProject(@NotNull LookupElement element) {
    if (element instanceof PhpLookupElement) {
      return ((PhpLookupElement)element).getProject();
    }
    // Falls back to the object's project when it is a PsiElement; any other object gives null.
    return ObjectUtils.doIfCast(element.getObject(), PsiElement.class, o -> o.getProject());
  }

  /**
   * Enum constants compare by declaration order and lower weights sort first, so this order is the
   * ranking from best to worst.
   */
  enum TypeCompatibility {
    // 'function' keyword or built-in global constant whose type intersects the receiver type
    COMPATIBLE_KEYWORD,
    //element type intersects the receiver type
    INTERSECTS,
    /**
     * element type is not intersecting but the receiver type accepts it by conversion (non-strict
     * only)
     */
    CONVERTIBLE,
    //element type is ambiguous or the element is not weighed by type
    UNKNOWN,
    /**
     * element type is neither intersecting nor convertible, or strict comparison rejected a
     * conversion
     */
    INCOMPATIBLE
  }

  private static final class PhpReceiverNameWeigher extends LookupElementWeigher {
    private final String myName;
    private final boolean myDispreferSameName;

    private PhpReceiverNameWeigher(@NotNull String name, boolean dispreferSameName) {
      super("phpReceiverName");
      myName = name;
      myDispreferSameName = dispreferSameName;
    }

    @Override
    public @Nullable Integer weigh(@NotNull LookupElement element, @NotNull WeighingContext context) {
      // The matcher is rebuilt with the receiver name as its prefix, so each lookup string is
      // scored by how well it matches that name.
      int weight = 0;

      PrefixMatcher prefixMatcher = context.itemMatcher(element).cloneWithPrefix(myName);

      if (unwrapLookupElement(element) instanceof PhpSmartFunctionParametersLookupElement) {
        // function parameter suggestions are weighed by the receiver name itself
        return -(prefixMatcher.matchingDegree(myName) - 1);
      }

      for (String lookupString : element.getAllLookupStrings()) {
        // With dispreferSameName, an exact name match returns 1, which is larger than every other
        // result of 0 or below, so that element goes last.
        if (myDispreferSameName && myName.equals(lookupString)) {
          return 1;
        }
        weight = Math.max(weight, prefixMatcher.matchingDegree(lookupString));
      }
      // The best degree across all lookup strings is negated so a closer match sorts first; for
      // example, degrees 5 and 2 give -5.
      return -weight;
    }
  }

  public static CompletionResultSetWrapper wrapResult(@NotNull CompletionParameters parameters,
                                                      @NotNull ProcessingContext context,
                                                      @NotNull CompletionResultSet result) {
    // Only smart completion filters by receiver type; basic completion passes elements straight
    // through.
    if (parameters.getCompletionType() == CompletionType.SMART) {
      return new FilteringCompletionResultSetWrapper(context, result, parameters);
    }
    return new DelegateCompletionResultSetWrapper(result);
  }

  public static CompletionResultSetWrapper wrapMemorableResult(CompletionParameters parameters,
                                                               ProcessingContext context,
                                                               CompletionResultSet result,
                                                               Collection<? super String> addedFieldNames,
                                                               Collection<? super String> addedMethodNames) {
    // Records the lookup strings of added fields and methods in the caller's collections; in smart
    // mode they are recorded whether or not the filter passed the element on.
    Consumer<LookupElement> namesAdder = element -> {
      if (element instanceof PhpLookupElement) {
        PhpNamedElement namedElement = ((PhpLookupElement)element).getNamedElement();
        if (namedElement instanceof Field) {
          addedFieldNames.add(element.getLookupString());
        }
        else if (namedElement instanceof Method) {
          addedMethodNames.add(element.getLookupString());
        }
      }
    };
    if (parameters.getCompletionType() == CompletionType.SMART) {
      return new FilteringCompletionResultSetWrapper(context, result, parameters) {
        @Override
        public void addElement(@NotNull LookupElement element) {
          super.addElement(element);
          namesAdder.accept(element);
        }
      };
    }
    return new DelegateCompletionResultSetWrapper(result) {
      @Override
      public void addElement(@NotNull LookupElement element) {
        super.addElement(element);
        namesAdder.accept(element);
      }
    };
  }

  /**
   * Passes an element on only if its type fits the receiver type; the receiver is stored in the
   * ProcessingContext under PHP_RECEIVER_KEY, so wrappers created in the same pass reuse it.
   */
  private static class FilteringCompletionResultSetWrapper extends DelegateCompletionResultSetWrapper {
    private static final Key<PhpReceiver> PHP_RECEIVER_KEY = new Key<>("php.receiver");
    private final PhpType myType;
    private final PhpIndex myIndex;
    private final boolean myStrictComparison;

    private FilteringCompletionResultSetWrapper(@NotNull ProcessingContext context,
                                                @NotNull CompletionResultSet result,
                                                @NotNull CompletionParameters parameters) {
      super(result);
      PhpReceiver receiver = context.get(PHP_RECEIVER_KEY);
      if (receiver == null) {
        receiver = getReceiver(parameters);
        context.put(PHP_RECEIVER_KEY, receiver);
      }

      // Null and mixed are removed from both sides before comparing, so an expected ?Foo matches
      // Foo-typed elements.
      myType = receiver.type != null ? receiver.type.filterNull().filterMixed() : PhpType.EMPTY;
      myStrictComparison = receiver.strictComparison;
      myIndex = PhpIndex.getInstance(parameters.getPosition().getProject());
    }

    @Override
    public void addElement(@NotNull LookupElement element) {
      // When the expected type is ambiguous, no element is passed on at all.
      if (!myType.isAmbiguous()) {
        PhpType type = getType(element).filterNull().filterMixed();
        // Elements of type never, or with an ambiguous type, are dropped.
        if (!type.isAmbiguous() && !PhpType.NEVER.equals(type)) {
          // Strict mode requires the types to intersect; otherwise convertibility resolved through
          // the project's PhpIndex is enough.
          if (myStrictComparison && PhpType.intersects(type, myType) ||
              !myStrictComparison && myType.isConvertibleFrom(type, myIndex)) {
            super.addElement(element);
          }
        }
      }
    }
  }

  private static class DelegateCompletionResultSetWrapper implements CompletionResultSetWrapper {

    private final CompletionResultSet myResult;

    private DelegateCompletionResultSetWrapper(@NotNull CompletionResultSet result) {
      myResult = result;
    }

    @Override
    public void addElement(@NotNull LookupElement element) {
      myResult.addElement(element);
    }

    @Override
    public void addAllElements(@NotNull Iterable<? extends LookupElement> elements) {
      // Routes bulk adds through addElement, so subclass overrides such as filtering or name
      // recording also apply to every element of a batch.
      elements.forEach(this::addElement);
    }

    @Override
    public @NotNull PrefixMatcher getPrefixMatcher() {
      return myResult.getPrefixMatcher();
    }

    @Override
    public @NotNull CompletionResultSet getResult() {
      return myResult;
    }
  }
}
