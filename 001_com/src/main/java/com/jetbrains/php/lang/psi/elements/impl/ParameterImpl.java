/*
 * Models one PHP function or method parameter as a syntax-tree element, reading its name,
 * optional/variadic/by-reference flags and declared type from the lightweight green stub when one
 * is loaded and from the syntax nodes otherwise. Type queries go through layers: a
 * per-language-level type map (from the stub or a LanguageLevelTypeAware attribute) overrides
 * everything; otherwise the declaration is parsed and primitive names are shortened. The local
 * type merges @param and custom doc tags, the declaration, the default value, @method tag types
 * and lazy signatures that point at the matching parameter of a super method. Edits rename the
 * variable token or insert a type declaration before any "&" or "..." token.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.stubs.NamedStub;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndexImpl;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.phpdoc.PhpUpdateSignatureFromPhpDocQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpParameterType;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpArrayFunctionsProcessorParameterTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpCustomDocTagTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpOptionalCompletionTP;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.stubs.PhpAvailableInLanguageLevelRangeElement;
import com.jetbrains.php.lang.psi.stubs.PhpLanguageTypeMap;
import com.jetbrains.php.lang.psi.stubs.PhpLanguageTypeMapOwnerStub;
import com.jetbrains.php.lang.psi.stubs.PhpNamedStub;
import com.jetbrains.php.lang.psi.stubs.PhpParameterStub;
import com.jetbrains.php.lang.psi.stubs.PhpParameterStubImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;

import one.util.streamex.EntryStream;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <code>Parameter</code> implementation
 */
public class ParameterImpl extends PhpNamedElementImpl<PhpParameterStub>
  implements Parameter, PhpDeprecationAttributeOwner, PhpAvailableInLanguageLevelRangeElement {
  /**
   * Covers both element types a parameter node can carry: a plain parameter and a promoted
   * constructor field.
   */
  public static final TokenSet PARAMETER = TokenSet.create(PhpStubElementTypes.NOT_PROMOTED_PARAMETER, PhpStubElementTypes.PROMOTED_FIELD_PARAMETER);

  public ParameterImpl(ASTNode node) {
    super(node);
  }

  public ParameterImpl(PhpParameterStub stub) {
    this(stub, PhpStubElementTypes.NOT_PROMOTED_PARAMETER);
  }

  /**
   * Lets a subclass build the element from a stub under another element type than
   * NOT_PROMOTED_PARAMETER.
   */
  protected ParameterImpl(PhpParameterStub stub, IElementType nodeType) {
    super(stub, nodeType);
  }

  /**
   * The stub stores the name without "$". The syntax-tree path strips a leading "$" from the
   * VARIABLE token, so "$count" gives "count". With no VARIABLE token the result is the empty
   * string.
   */
  @Override
  public @NotNull String getName() {
    NamedStub stub = getGreenStub();

    if (stub != null) {
      return stub.getName();
    }
    else {
      ASTNode nameNode = getNameNode();

      if (nameNode != null) {
        String name = nameNode.getText();
        return name.charAt(0) == '$' ? name.substring(1) : name;
      }
    }

    return "";
  }

  @Override
  public boolean isPromotedField() {
    return false;
  }

  /**
   * Parameters of this class are not promoted fields, so the access level is a fixed PUBLIC.
   */
  public PhpModifier.@NotNull Access getPromotedFieldAccess() {
    return PhpModifier.Access.PUBLIC;
  }

  /**
   * Narrows isOptional() for a few built-ins based on the actual call arguments; a parameter that
   * is not optional by declaration is never made optional here. Needs an enclosing Function,
   * because getFunctionFQN throws otherwise.
   */
  @Override
  public boolean isOptional(List<? extends PsiElement> arguments) {
    if (!isOptional()) {
      return false;
    }

    switch (getFunctionFQN()) {
      // rand() and mt_rand() take no arguments or both bounds, so either bound counts as optional
      // only while the call has no arguments at all.
      case "\\rand":
      case "\\mt_rand":
        return arguments.isEmpty();
      case "\\timezone_identifiers_list":
        Parameter[] parameters = getFunction().getParameters();
        PsiElement firstArgument = ContainerUtil.getFirstItem(arguments);

        // Identity search: finds this exact element's position among the function's parameters.
        int indexOf = ArrayUtil.indexOfIdentity(parameters, this);
        if (indexOf == 0 && firstArgument != null) {
          return false;
        }
        // For timezone_identifiers_list(DateTimeZone::PER_COUNTRY) the second parameter (index 1)
        // is reported as required. For any other first argument, or a first argument that is not a
        // constant of \DateTimeZone, control falls out of the switch and returns true.
        if (indexOf == 1 && firstArgument instanceof ClassConstantReference) {
          PhpExpression classReference = ((ClassConstantReference)firstArgument).getClassReference();
          if (classReference instanceof ClassReference && PhpLangUtil.equalsClassNames("\\DateTimeZone", ((ClassReference)classReference).getFQN())) {
            return !PhpLangUtil.equalsClassConstantNames("PER_COUNTRY", ((ClassConstantReference)firstArgument).getName());
          }
        }
    }

    return true;
  }

  @Override
  public @NotNull CharSequence getNameCS() {
    // Same stripping as getName, but it always reads the syntax tree and returns the node's
    // character sequence without building a String. The empty check guards charAt(0) when there is
    // no name node.
    ASTNode nameNode = getNameNode();

    CharSequence name = nameNode != null ? nameNode.getChars() : "";
    return !name.isEmpty() && name.charAt(0) == '$' ? name.subSequence(1, name.length()) : name;
  }

  @Override
  public @Nullable ASTNode getNameNode() {
    return getNode().findChildByType(PhpTokenTypes.VARIABLE);
  }

  /**
   * Builds a throwaway variable with the new name through the element factory and swaps its name
   * token into this tree. Nothing changes when there is no name node or the name is already equal.
   */
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    ASTNode astNode = getNameNode();

    if (astNode != null && !getName().equals(name)) {
      Variable variable = PhpPsiElementFactory.createVariable(getProject(), name, true);
      final ASTNode nameNode = variable.getNameNode();
      assert nameNode != null;
      astNode.getTreeParent().replaceChild(astNode, nameNode);
    }
    return this;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpParameter(this);
  }

  @Override
  public @NotNull SearchScope getUseScope() {
    // With named arguments, a parameter name can be referenced from call sites in any file, so
    // the scope widens past the function.
    if (PhpLanguageFeature.NAMED_ARGUMENTS.isSupported(getProject())) {
      return super.getUseScope();
    }
    // Without named arguments, usages can only be inside the enclosing function, plus its doc
    // comment so that @param tags are found too. A parameter outside any function keeps the
    // inherited scope.
    Function f = PhpPsiUtil.getParentOfClass(this, Function.class);
    if (f != null) {
      PhpDocComment docComment = f.getDocComment();
      if (docComment != null) {
        return new LocalSearchScope(new PsiElement[]{f, docComment});
      }
      return new LocalSearchScope(f);
    }
    return super.getUseScope();
  }


  @Override
  public @Nullable Icon getIcon() {
    return PhpIcons.PARAMETER;
  }

  @Override
  public boolean isOptional() {
    // A loaded stub answers directly. Otherwise the parameter is optional if it has a default
    // value, as in `$a = 1`, or if its @param doc tag is marked optional.
    PhpParameterStub stub = getGreenStub();
    if (stub != null) return stub.isOptional();

    if (findChildByType(PhpElementTypes.PARAMETER_DEFAULT_VALUE) != null) {
      return true;
    }
    // check optional in phpdoc
    PhpDocParamTag paramTag = getDocTag();
    if (paramTag != null) {
      if (paramTag.isOptional()) {
        return true;
      }
    }

    return false;
  }

  @Override
  public boolean isVariadic() {
    PhpParameterStub stub = getGreenStub();
    if (stub != null) return stub.isVariadic();

    // The "..." token marks a variadic parameter.
    return getNode().findChildByType(PhpTokenTypes.opVARIADIC) != null;
  }

  @Override
  public boolean isPassByRef() {
    PhpParameterStub stub = getGreenStub();
    if (stub != null) return stub.isPassByRef();

    // An "&" token before the name marks pass-by-reference.
    return getNode().findChildByType(PhpTokenTypes.opBIT_AND) != null;
  }

  @Override
  public @NotNull PhpType getDeclaredType() {
    // A language-level type map, when present, replaces the declaration entirely.
    final PhpType languageTypeMapType = getTypeFromLanguageMap(this);
    if (languageTypeMapType != null) {
      return languageTypeMapType;
    }

    final PhpType type = transformPrimitiveTypes(getProject(), getDeclaredTypeWithPrimitiveTypesNotTransformed());
    // A variadic parameter's declared type describes one element, so it is pluralised: `int
    // ...$xs` yields int[].
    return isVariadic() ? type.pluralise() : type;
  }

  @Override
  public @NotNull PhpType getType() {
    final PhpType languageTypeMap = getTypeFromLanguageMap(this);
    if (languageTypeMap != null) {
      return languageTypeMap;
    }

    // The inherited type also passes through primitive shortening and is returned as an immutable
    // copy.
    return transformPrimitiveTypes(getProject(), super.getType()).createImmutableType();
  }

  @Override
  public @Nullable String getAvailableInLanguageLevelFrom() {
    // Stubs that implement the range interface carry the stored bound; otherwise it is computed
    // from the syntax tree.
    PhpNamedStub stub = getGreenStub();
    if (stub instanceof PhpAvailableInLanguageLevelRangeElement) {
      return ((PhpAvailableInLanguageLevelRangeElement)stub).getAvailableInLanguageLevelFrom();
    }

    return getAvailableInLanguageLevelFromAstBased();
  }

  @Override
  public @Nullable String getAvailableInLanguageLevelTo() {
    PhpNamedStub stub = getGreenStub();
    if (stub instanceof PhpAvailableInLanguageLevelRangeElement) {
      return ((PhpAvailableInLanguageLevelRangeElement)stub).getAvailableInLanguageLevelTo();
    }

    return getAvailableInLanguageLevelToAstBased();
  }

  @Nullable
  protected static PhpType getTypeFromLanguageMap(PhpNamedElementImpl<?> parameter) {
    // Returns null when the element has neither a map-owning stub nor the attribute.
    final PhpLanguageTypeMap languageTypeMap = getLanguageLevelTypeMap(parameter);
    if (languageTypeMap != null) {
      return getType(parameter.getProject(), languageTypeMap);
    }

    return null;
  }

  @NotNull
  protected static PhpType getType(@NotNull Project project, @NotNull PhpLanguageTypeMap languageTypeMap) {
    final PhpLanguageLevel current = PhpLanguageLevel.current(project);
    return EntryStream.of(languageTypeMap.getLanguageTypeMap())
      .mapKeys(PhpLanguageLevel::parse)
      .filterKeys(Objects::nonNull)
      .sorted(Map.Entry.comparingByKey(Comparator.<PhpLanguageLevel>comparingInt(Enum::ordinal).reversed()))
      .findFirst(e -> current.isAtLeast(e.getKey()))
      .map(Map.Entry::getValue)
      .orElseGet(languageTypeMap::getDefaultType);
  }

  @Nullable
  public static PhpLanguageTypeMap getLanguageLevelTypeMap(@Nullable PhpNamedElementImpl<?> parameter) {
    // A stub implementing PhpLanguageTypeMapOwnerStub has the map precomputed, so attributes are
    // read only from the syntax tree.
    final StubElement<?> stub = parameter.getGreenStub();
    if (stub instanceof PhpLanguageTypeMapOwnerStub) {
      return ((PhpLanguageTypeMapOwnerStub)stub).getLanguageTypeMap();
    }
    if (parameter instanceof PhpAttributesOwner) {
      return getLanguageLevelTypeMapFromAttributes((PhpAttributesOwner)parameter);
    }

    return null;
  }

  @Nullable
  protected static PhpLanguageTypeMap getLanguageLevelTypeMapFromAttributes(PhpAttributesOwner parameter) {
    final var attribute = ContainerUtil.getFirstItem(parameter.getAttributes("\\JetBrains\\PhpStorm\\Internal\\LanguageLevelTypeAware"));
    if (attribute == null) {
      return null;
    }

    final var map = ObjectUtils.tryCast(attribute.getParameter(0), ArrayCreationExpression.class);
    final var defaultType = ObjectUtils.tryCast(attribute.getParameter(1), StringLiteralExpression.class);

    if (map != null && defaultType != null) {
      final var res = new HashMap<String, PhpType>();

      for (final var element : map.getHashElements()) {
        final var key = ObjectUtils.tryCast(element.getKey(), StringLiteralExpression.class);
        final var value = ObjectUtils.tryCast(element.getValue(), StringLiteralExpression.class);
        if (key != null && value != null) {
          final var type = getTypeFromEncodedLanguageTypeMapEntry(value);
          res.put(key.getContents(), type);
        }
      }

      return new PhpLanguageTypeMap(res, getTypeFromEncodedLanguageTypeMapEntry(defaultType));
    }

    return null;
  }

  /**
   * Splits an encoded string such as "Foo|null" on "|". Each part goes through toFQN unless
   * isClassNameSpecial accepts it, in which case it is kept as written.
   */
  private static @NotNull PhpType getTypeFromEncodedLanguageTypeMapEntry(StringLiteralExpression value) {
    final var type = new PhpType();
    StringUtil.split(value.getContents(), "|").forEach(t -> {
      final var fqn = PhpLangUtil.isClassNameSpecial(t) ? t : PhpLangUtil.toFQN(t);
      type.add(fqn);
    });

    return type;
  }

  @NotNull
  public PhpType getDeclaredTypeWithPrimitiveTypesNotTransformed() {
    final var stub = getGreenStub();
    if (stub != null) {
      return stub.getDeclaredType();
    }

    return getTypeFromDeclaration(this);
  }

  private PhpType getDocType(boolean pluraliseVariadics) {
    final var res = new PhpType();
    for (var docTag : getDocTagsForFetchingType()) {
      res.add(getType(docTag, pluraliseVariadics));
    }
    getCustomTags().forEach(tag -> {
      res.add(getType(tag, pluraliseVariadics));
    });
    return res;
  }

  private @NotNull PhpType getLocalDocMethodParameterType() {
    PhpType type = new PhpType();
    if (isDocMethodParameter()) {
      for (PsiElement parameterType : getChildren()) {
        if (PhpType.isArray(PhpLangUtil.toFQN(parameterType.getText()))) {
          type.add(PhpType.ARRAY);
        }
        else if (PhpPsiUtil.isOfType(parameterType, PhpDocElementTypes.phpDocMethodType)) {
          type.add(getTypeFromDeclaration((PhpPsiElement)parameterType));
        }
      }
    }
    return type;
  }

  protected @NotNull Stream<PhpDocTag> getCustomTags() {
    return customTags(this);
  }

  protected @NotNull Collection<? extends PhpDocTag> getDocTagsForFetchingType() {
    return ContainerUtil.createMaybeSingletonList(getDocTag());
  }

  public static @NotNull Stream<PhpDocTag> customTags(Parameter parameter) {
    Collection<PhpDocTag> customTags = PhpCustomDocTagTypeProvider.getTypeFromCustomTag(parameter.getDocComment(), PhpCustomDocTagTypeProvider::getParamTag);
    return customTags.stream().filter(tag -> tag instanceof PhpDocParamTag && PhpLangUtil.equalsParameterNames(((PhpDocParamTag)tag).getVarName(), parameter.getName()));
  }

  private PhpType getType(PhpDocTag docTag, boolean pluraliseVariadics) {
    // A null tag contributes EMPTY. When not pluralising and either the parameter or the tag is
    // variadic, the tag type is unpluralized, so a variadic's tag keeps its element type.
    PhpType type = docTag != null ? docTag.getDocType() : PhpType.EMPTY;
    return !pluraliseVariadics && (isVariadic() || docTag instanceof PhpDocParamTag && ((PhpDocParamTag)docTag).isVariadic())? 
           type.unpluralize() : type;
  }

  @Override
  public @NotNull PhpType getDocType() {
    return getDocType(true);
  }

  @Override
  public @NotNull Collection<@NotNull PhpAttribute> getAttributes() {
    return getAttributesStubAware(this);
  }

  @Override
  public @Nullable PhpDeprecationInfo getDeprecationInfo() {
    return FunctionImpl.getDeprecationInfoFromAttribute(this);
  }

  /**
   * For each resolved type, the short name minus a trailing "[]" is tested: built-in type hints
   * for the project's level, and "null", "false" and "true", keep only the short name, so "\int[]"
   * becomes "int[]". Unresolved signature types and class names are kept unchanged.
   */
  public static @NotNull PhpType transformPrimitiveTypes(@NotNull Project project, @NotNull PhpType type) {
    PhpType transformedType = new PhpType();
    for (String t : getTypesMixedAware(type)) {
      if (!PhpType.isUnresolved(t)) {
        final String shortName = PhpLangUtil.toShortName(t);
        final String unpluralized = StringUtil.trimEnd(shortName, "[]");
        if (PhpLangUtil.isParameterTypeHint(unpluralized, project) || "null".equals(unpluralized) || "false".equals(unpluralized) ||
            "true".equals(unpluralized)) {
          transformedType.add(shortName);
          continue;
        }
      }
      transformedType.add(t);
    }
    return transformedType;
  }

  private static @NotNull Set<@NlsSafe String> getTypesMixedAware(@NotNull PhpType type) {
    // When the type includes mixed, non-extendable primitives other than void and mixed are
    // dropped before iterating; otherwise every type, including parametrised parts, is kept.
    return PhpType.intersects(type, PhpType.MIXED) ? type.filterOut(
      s -> !"\\void".equalsIgnoreCase(s) && !"\\mixed".equalsIgnoreCase(s) && PhpType.isNotExtendablePrimitiveType(s)).getTypesWithParametrisedParts() : type.getTypesWithParametrisedParts();
  }

  /**
   * Walks the children of the type declaration, or of the element itself when it has none,
   * stopping at the variable token. The array and callable keywords map to ARRAY and CALLABLE,
   * other class references to their FQN, and reference groups are delegated.
   */
  public static PhpType getTypeFromDeclaration(PhpPsiElement parameter) {
    PhpTypeDeclaration typeDeclaration = PsiTreeUtil.getChildOfType(parameter, PhpTypeDeclaration.class);
    if (typeDeclaration != null) {
      parameter = typeDeclaration;
    }
    PhpType type = new PhpType();
    PsiElement child = parameter.getFirstChild();
    // Inside @method doc tags, primitive, resource and number names are kept as written, because
    // their ClassReference FQN would be namespace-qualified.
    boolean phpDocMethod = PhpPsiUtil.getParentOfClass(parameter, Method.class) instanceof PhpDocMethod;

    for (; child != null; child = child.getNextSibling()) {
      if (child instanceof ClassReference) {

        if (PhpPsiUtil.isOfType(child.getFirstChild(), PhpTokenTypes.kwARRAY)) {
          type.add(PhpType.ARRAY);
        }
        else if (PhpPsiUtil.isOfType(child.getFirstChild(), PhpTokenTypes.kwCALLABLE)) {
          type.add(PhpType.CALLABLE);
        }
        else {
          String text = child.getText();
          PhpType t = new PhpType().add(phpDocMethod && (PhpType.isPrimitiveType(text) || PhpType.isResourceOrNumberType(text)) ? text : ((ClassReference)child).getFQN());
          PsiElement next = child.getNextSibling();
          // A "[" right after the name means a plural type such as Foo[]. The bracket is consumed
          // so the loop does not revisit it.
          if (PhpPsiUtil.isOfType(next, PhpTokenTypes.chLBRACKET)) {
            t = t.pluralise();
            child = next;
          }
          type.add(t);
        }
      }
      else if (PhpPsiUtil.isOfType(child, PhpElementTypes.CLASS_REFERENCES_GROUP)) {
        type.add(PhpTypeDeclarationImpl.getTypeDeclarationPartType(child));
      }
      // stop at variable name
      else {
        ASTNode childNode = child.getNode();
        IElementType elementType = childNode == null ? null : childNode.getElementType();
        if (elementType == PhpTokenTypes.VARIABLE) {
          break;
        }
        else if (elementType == PhpTokenTypes.opQUEST && !PhpPsiUtil
          .isOfType(PhpPsiUtil.getNextSiblingIgnoreWhitespace(child, true), PhpTokenTypes.VARIABLE)) {
          type.add(PhpType.NULL);
        }
      }
    }

    // Intersection types are resolved by the declaration element itself, and only outside @method
    // doc tags.
    if (!phpDocMethod && typeDeclaration instanceof PhpTypeDeclarationImpl) {
      return ((PhpTypeDeclarationImpl)typeDeclaration).updateTypeWithIntersection(type);
    }
    return type;
  }

  @Override
  public @NotNull PhpType getInferredType() {
    // Only a typed default value yields an inferred type, and it is generalised so that literal
    // values do not narrow it.
    PsiElement defaultValue = getDefaultValue();
    if (defaultValue instanceof PhpTypedElement) {
      return generaliseDefaultValueType(((PhpTypedElement)defaultValue).getType());
    }
    return PhpType.EMPTY;
  }

  public static @NotNull PhpType generaliseDefaultValueType(PhpType inferredType) {
    // A literal true or false default widens to bool: `$f = false` gives \bool rather than \false.
    // Parametrised int types are then reduced to plain \int.
    PhpType type = PhpType.intersects(inferredType, PhpType.or(PhpType.FALSE, PhpType.TRUE)) ?
                   inferredType.filter(PhpType.FALSE).filter(PhpType.TRUE).add(PhpType.BOOLEAN) :
                   inferredType;
    return removeParametrisedIntType(type);
  }

  public static @NotNull PhpType removeParametrisedIntType(PhpType type) {
    // Any type whose base, after removing parametrised parts, is "\int" becomes plain "\int".
    return type.map(t -> "\\int".equals(PhpType.removeParametrisedType(t)) ? "\\int" : t);
  }

  private @NotNull PhpType getTypeFromDeclaration() {
    // Combines the raw declaration, the typed default value element and any @method doc-tag
    // parameter types.
    PhpType typeHint = getDeclaredTypeWithPrimitiveTypesNotTransformed();
    PsiElement defaultValue = getDefaultValue();
    PhpType type = defaultValue instanceof PhpTypedElement ? new PhpType().add(typeHint).add(defaultValue)
                                                           : typeHint;
    type.add(getLocalDocMethodParameterType());
    return type;
  }

  @Override
  public @NotNull PhpType getLocalType() {
    // A cached local type from the gist or the stub short-circuits the whole computation.
    PhpType type = FunctionImpl.getLocalTypeFromGistOrStub(this);
    if (type != null) {
      return type;
    }

    type = new PhpType();
    // Doc types are taken unpluralized so that variadics contribute element types.
    final var docType = getDocType(false);
    type.add(docType);
    var declaredType = getTypeFromDeclaration();
    // With a parametrised-int doc type, plain \int is filtered out of the declared part, so the
    // narrower doc type is not widened by it.
    if (PhpTypeAnalyserVisitor.isParametrisedInt(docType)) {
      declaredType = declaredType.filter(PhpType.INT);
    }
    var hasPluralDocType = docType.getTypes()
      .stream()
      .anyMatch(PhpType::isPluralType);

    // a plain declared array is already covered by the plural doc type, only its nullability is kept
    if (declaredType
          .filterNull()
          .equals(PhpType.ARRAY)
        && hasPluralDocType) {
      if (declaredType.isNullable()) {
        type.add(PhpType.NULL);
      }
    }
    else {
      type.add(declaredType);
    }
    // The signature from the parent method is built from the type gathered so far: its emptiness
    // or completeness and whether it includes array. So this step has to come last.
    type.add(PhpArrayFunctionsProcessorParameterTypeProvider.createLocalType(this));
    return type.add(createSignatureTypeFromParentMethod(this, type));
  }

  @Override
  public @Nullable PsiElement getDefaultValue() {
    // The default value expression is the first child of the PARAMETER_DEFAULT_VALUE node; null
    // when there is no default.
    PsiElement e = findChildByType(PhpElementTypes.PARAMETER_DEFAULT_VALUE);
    return e != null ? e.getFirstChild() : null;
  }

  public PhpType getDefaultValueType() {
    // With no stub, the type comes from the default value element, or is empty when there is none.
    final PhpParameterStub stub = getGreenStub();
    if (stub != null) {
      return stub.getDefaultValueType();
    }

    return new PhpType().add(getDefaultValue());
  }

  @Override
  public @Nullable String getDefaultValuePresentation() {
    // Falls back to a presentation computed from the default value, or null when the parameter has
    // none.
    PhpParameterStub stub = getStub();

    if (stub != null) {
      return stub.getDefaultValuePresentation();
    }

    PsiElement defaultValue = getDefaultValue();
    return defaultValue != null ? ConstantImpl.getValuePresentationInternal(defaultValue) : null;
  }

  @Override
  public @Nullable PhpDocParamTag getDocTag() {
    // Looks up the @param tag matching this name in the enclosing function's doc comment.
    PhpDocComment docComment = getDocComment();

    return docComment != null ? docComment.getParamTagByName(getName()) : null;
  }

  @Override
  public Collection<PhpDocTag> getDocTags() {
    // Collecting into a set drops a tag that appears among both the custom tags and the type tags.
    return Stream.concat(getCustomTags(), getDocTagsForFetchingType().stream()).collect(Collectors.toSet());
  }

  @Override
  public @NotNull String getFQN() {
    // The parameter FQN is the function FQN with the name in parentheses: $x of \foo gives
    // "\foo(x)".
    return getFunctionFQN() + "(" + getName() + ")";
  }

  private @NotNull String getFunctionFQN() {
    return getFunction().getFQN();
  }

  private @NotNull Function getFunction() {
    // Throws when there is no enclosing Function; getFQN and isOptional(List) depend on this.
    return Objects.requireNonNull(PhpPsiUtil.getParentOfClass(this, Function.class));
  }

  @Override
  public void processDocs(Processor<PhpDocComment> processor) {
    // Only method parameters have docs processed; for plain functions the processor is never
    // called.
    Method method = PhpPsiUtil.getParentOfClass(this, Method.class);
    if (method != null) {
      method.processDocs(processor);
    }
  }

  @Override
  public PhpDocComment getDocComment() {
    Function function;
    final var stub = getGreenStub();
    // With a stub, the function is found by walking parent stubs, so the syntax tree is not
    // loaded.
    if (stub != null) {
      function = stub.getParentStubOfType(Function.class);
    }
    else {
      function = PhpPsiUtil.getParentOfClass(this, Function.class);
    }

    return function != null ? function.getDocComment() : null;
  }

  public boolean isWriteAccess() {
    return true;
  }

  /**
   * Links a method parameter to the same-index parameter of super members through lazy signatures;
   * plain functions and methods outside a class get EMPTY.
   */
  private static @NotNull PhpType createSignatureTypeFromParentMethod(Parameter parameter, PhpType local) {
    Method method = ObjectUtils.tryCast(PhpPsiUtil.getParentOfClass(parameter, true, Function.class), Method.class);
    if (method == null) {
      return PhpType.EMPTY;
    }

    PhpClass aClass = method.getContainingClass();
    if (aClass == null) {
      return PhpType.EMPTY;
    }

    // The super parameter's type is added only when the local type is empty or incomplete, the
    // method is not a constructor, and the class has a parent or interfaces.
    boolean shouldAddTypeFromSuperParameter = (local.isEmpty() || !local.isComplete()) &&
                                              method.getMethodType(false) != Method.MethodType.CONSTRUCTOR &&
                                              (aClass.getSuperFQN() != null || aClass.getInterfaceNames().length != 0);
    PhpDocComment docComment = method.getDocComment();
    PhpDocParamTag parameterDocTag = parameter.getDocTag();
    // The super member's doc type is adopted in full only when the method's doc has @inheritDoc
    // and this parameter has no @param tag of its own.
    boolean shouldAddTypeFromSuperParameterDoc = docComment != null && docComment.hasInheritDocTag() && parameterDocTag == null;

    final PhpType type = new PhpType();
    final String parameterIndexSignature = getParameterSignature(parameter, method);
    if (parameterIndexSignature == null) {
      return PhpType.EMPTY;
    }
    if (shouldAddTypeFromSuperParameter) {
      type.add(PhpOptionalCompletionTP.TYPE_KEY.sign(PhpTypeSignatureKey.SUPER_MEMBER.sign(parameterIndexSignature)));
    }

    final var superMemberType = tryGetDocOfSuperMember(parameterIndexSignature,
                                                       shouldAddTypeFromSuperParameterDoc,
                                                       parameterDocTag == null && PhpType.intersects(local, PhpType.ARRAY));
    type.add(superMemberType);
    return type;
  }

  /**
   * @param arrayWithoutDocTag if <code>true</code> then only plural parts will be added
   */
  public static PhpType tryGetDocOfSuperMember(String type, boolean shouldAddTypeFromSuperParameterDoc, boolean arrayWithoutDocTag) {
    // The doc type of the super member is wrapped in a signature and resolved later. Full adoption
    // returns it as is; the array case keeps only plural parts; otherwise the result is EMPTY.
    final var docOfSuperMember = new PhpType().add(PhpTypeSignatureKey.DOC_OF_SUPER_MEMBER.sign(type));
    if (shouldAddTypeFromSuperParameterDoc) {
      return docOfSuperMember;
    }

    return arrayWithoutDocTag ?
           docOfSuperMember.filterOutIncompleteTypesAware(PhpType.ExcludeCode.ONLY_PLURAL) :
           PhpType.EMPTY;
  }

  public static @Nullable String getParameterSignature(@NotNull Parameter parameter, @Nullable Function function) {
    if (function == null) {
      return null;
    }
    final Parameter[] parameters = function.getParameters();
    // Finds the parameter by position in the function's list; null is returned when it is not
    // among them.
    int parameterIndex = ArrayUtil.indexOf(parameters, parameter);
    if (parameterIndex < 0) {
      return null;
    }
    return getParameterIndexSignature(function, parameterIndex);
  }

  private static @Nullable String getParameterIndexSignature(Function function, int parameterIndex) {
    String signature;
    // Example: parameter 1 of method foo in class \A signs "\A.foo" with CLASS and then METHOD,
    // appends ".1" and signs the result with PARAMETER. A method without a containing class gives
    // null.
    if (function instanceof Method) {
      PhpClass containingClass = ((Method)function).getContainingClass();
      if (containingClass == null) {
        return null;
      }
      signature = PhpTypeSignatureKey.METHOD.sign(PhpTypeSignatureKey.CLASS.sign(containingClass.getFQN() + "." + function.getName()));
    }
    else {
      signature = PhpTypeSignatureKey.FUNCTION.sign(function.getFQN());
    }
    return PhpTypeSignatureKey.PARAMETER.sign(signature + "." + parameterIndex);
  }

  @Override
  public @Nullable PhpParameterType getTypeDeclaration() {
    return PsiTreeUtil.getChildOfType(this, PhpParameterType.class);
  }

  @Override
  public boolean updateType(@NotNull PhpType type) {
    // The inherited update is tried first. Otherwise a type declaration is built from the type
    // string and inserted ahead of the anchor, and the result is always true.
    if (Parameter.super.updateType(type)) {
      return true;
    }
    PhpParameterType parameterType = PhpPsiElementFactory
      .createParameterType(getProject(), PhpUpdateSignatureFromPhpDocQuickFix.getTypeString(this, type, PhpType.EMPTY));
    addBefore(parameterType, findAnchorToInsertTypeBefore());
    return true;
  }

  private @Nullable PsiElement findAnchorToInsertTypeBefore() {
    // Starts at the name and steps back over at most two "&" or "..." tokens, so in `&...$x` the
    // type is inserted before "&".
    PsiElement anchor = getNameIdentifier();
    PsiElement prev = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(anchor, true);
    if (PhpPsiUtil.isOfType(prev, PhpTokenTypes.opBIT_AND, PhpTokenTypes.opVARIADIC)) {
      anchor = prev;
      prev = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(anchor, true);
      if (PhpPsiUtil.isOfType(prev, PhpTokenTypes.opBIT_AND, PhpTokenTypes.opVARIADIC)) {
        anchor = prev;
      }
    }
    return anchor;
  }

  /**
   * Parameters read no deprecation version from doc comments; their deprecation comes only from
   * attributes through getDeprecationInfo.
   */
  @Override
  protected @Nullable String getDeprecationVersionFromDocComment() {
    return null;
  }

  @Override
  protected @Nullable String getDeprecatedSinceVersionFromSuperCommentsSkippingInheritDoc() {
    return null;
  }

  public boolean isAvailableByLanguageLevel() {
    return PhpIndexImpl.suitsPhpStormStubsLanguageLevel(getProject(), this);
  }

  public static boolean isAvailableByLanguageLevel(@Nullable PsiElement parameter) {
    // Elements that are not ParameterImpl, including null, are treated as available.
    return !(parameter instanceof ParameterImpl) || ((ParameterImpl)parameter).isAvailableByLanguageLevel();
  }

  public boolean isComputableCompileTimeDefaultValue() {
    final PhpParameterStub stub = getGreenStub();
    // A PhpParameterStubImpl stub answers from stored data. Otherwise a missing default counts as
    // computable, and an existing one is checked by the annotator.
    if (stub instanceof PhpParameterStubImpl) {
      return ((PhpParameterStubImpl)stub).isComputableCompileTimeDefaultValue();
    }

    final PsiElement defaultValue = getDefaultValue();
    return defaultValue == null || PhpAnnotatorVisitor.isComputableCompileTimeDefaultValue(defaultValue);
  }

  public boolean isDocMethodParameter() {
    // The parameter is a @method doc-tag parameter when its grandparent is a PhpDocMethod.
    return getParent().getParent() instanceof PhpDocMethod;
  }
}
