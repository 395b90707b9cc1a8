/*
 * Models a type written inside a PHPDoc comment, and the element acts as its own reference to the
 * class, template parameter or type alias it names. Name lookups first try @template parameters
 * declared in the surrounding doc comments, then the class lookup in ClassReferenceImpl, and
 * finally type aliases. Complete-code results are cached through ResolveCache. The static getType
 * turns the written text into a PhpType, checking special forms in a fixed order before falling
 * back to a class name. The static token sets and resolver are the only shared state.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocTagParser;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpReferenceBase;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpDocCallbackTP;
import com.jetbrains.php.lang.psi.resolve.types.PhpDocTagAliasTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsBaseExtendedWithGenericTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsExtendedTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsTemplatesCustomDocTagValueStubProvider;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocTypeImpl extends PhpDocPsiElementImpl implements PhpDocType {

  /**
   * Used with ASTNode.getChildren, so these sets match only direct children, never tokens nested
   * deeper in the type.
   */
  private static final @NotNull TokenSet DOC_IDENTIFIER_TS = TokenSet.create(PhpDocTokenTypes.DOC_IDENTIFIER);
  private static final @NotNull TokenSet DOC_TEXT_TS = TokenSet.create(PhpDocTokenTypes.DOC_TEXT);

  public PhpDocTypeImpl(ASTNode node) {
    super(node);
  }

  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpDocType(this);
  }

  @Override
  public @NotNull PsiElement getElement() {
    return this;
  }

  @Override
  public @NotNull TextRange getRangeInElement() {
    // The range covers only the name token, measured from this element's start. If the name starts
    // 5 characters in and is 3 long, the range is 5..8. Conditional and negation types have no
    // name node, so the whole text is used.
    ASTNode nameNode = getNameNode();
    if (nameNode != null) {
      int startOffset = (nameNode.getPsi() != null ? nameNode.getPsi().getStartOffsetInParent() : 0);
      return new TextRange(startOffset, startOffset + nameNode.getTextLength());
    }
    return new TextRange(0, getTextLength());
  }

  /**
   * Resolves globally first and falls back to type aliases.
   */
  private static final ResolveCache.PolyVariantResolver<PhpDocType> MY_RESOLVER = (phpDocType, incompleteCode) -> {
    // Template parameters found by resolveGlobal come back through here as ordinary resolve
    // results. Aliases are consulted only when nothing at all was found.
    ResolveResult[] resolveResults = PsiElementResolveResult.createResults(phpDocType.resolveGlobal(incompleteCode));
    if (resolveResults.length > 0) {
      return resolveResults;
    }

    return resolveDocTypeAliases(phpDocType);
  };

  @Override
  public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
    // Complete-code lookups go through the project ResolveCache with recursion prevention enabled,
    // so repeated calls on an unchanged tree reuse the result.
    if (!incompleteCode) {
      ResolveCache resolveCache = ResolveCache.getInstance(getProject());
      return resolveCache.resolveWithCaching(this, MY_RESOLVER, true, false);
    }
    else {
      // Incomplete-code lookups, such as those made by getVariants, bypass the cache and run the
      // resolver directly.
      return MY_RESOLVER.resolve(this, true);
    }
  }

  @Override
  public @Nullable PsiElement resolve() {
    // Returns null both when nothing resolves and when the result is ambiguous; only a single
    // result yields an element.
    ResolveResult[] resolveResults = multiResolve(false);
    if (resolveResults.length == 1) {
      return resolveResults[0].getElement();
    }
    return null;
  }

  @Override
  public @NotNull String getCanonicalText() {
    return getText();
  }

  @Override
  public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();
    if (nameNode != null && !newElementName.equals(nameNode.getText())) {
      String text = "/** " + newElementName + " */";
      PsiElement newDocTypeImpl = PhpPsiElementFactory.createFromText(getProject(), nameNode.getElementType(), text);
      final ASTNode newNameNode = newDocTypeImpl.getNode();
      final ASTNode parent = nameNode.getTreeParent();
      parent.replaceChild(nameNode, newNameNode);
    }

    return this;
  }

  @Override
  public @Nullable ASTNode getNameNode() {
    ASTNode node = getNode();
    // Conditional and negation types have no single name, so getName returns "" for them.
    if (isConditionalType(node) || isNegationType(node.getText())) {
      return null;
    }
    PsiElement child = getNameIdentifier();
    if (child == null) {
      // When no identifier child exists, a doc variable token serves as the name.
      child = findChildByType(PhpDocTokenTypes.DOC_VARIABLE);
    }
    if (child != null) {
      return child.getNode();
    }
    return null;
  }

  @Nullable
  public PsiElement getNameIdentifier() {
    return findChildByType(PhpDocTokenTypes.DOC_IDENTIFIER);
  }

  @Override
  public @NotNull Collection<? extends PhpNamedElement> resolveLocal() {
    return resolveLocal(this);
  }

  @Override
  public @NotNull PhpType resolveLocalType() {
    return PhpCodeInsightUtil.getLocalType(this);
  }

  private static @NotNull Collection<? extends PhpNamedElement> resolveLocal(@NotNull PhpReference docType) {
    final String text = docType.getText();
    if (text == null) {
      return Collections.emptySet();
    }
    String name = docType.getName();
    // A primitive name, or any spelling of callback that normalises to "\callback" ignoring case,
    // resolves to nothing. The exception is a name that mayBeReferenceToUserDefinedClass says
    // could be a project class.
    if (name != null &&
      (PhpType.isPrimitiveType(name) || "\\callback".equalsIgnoreCase(PhpLangUtil.toFQN(name))) &&
      !PhpLangUtil.mayBeReferenceToUserDefinedClass(name, docType.getProject())) {
      return Collections.emptySet();
    }

    // The namespace is computed without the primitive check, so a primitive-looking class name is
    // not forced into the root namespace.
    return ClassReferenceImpl.resolveLocal(docType, name, getNamespaceName(docType, false));
  }

  @Override
  public @NotNull Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
    final String text = getText();
    if (text == null) {
      return Collections.emptySet();
    }
    String name = getName();
    // Template parameters take precedence over classes with the same name.
    Collection<? extends PhpNamedElement> res = tryResolveTemplates(this, name);
    if (!res.isEmpty()) {
      // psi element resolved
      return res;
    }
    // A Closure written without a namespace prefix is looked up in the root namespace "\" rather
    // than the current one. A prefixed spelling, or any other name, uses the usual namespace
    // lookup.
    String namespaceName = PhpLangUtil.toFQN(name).equals("\\Closure") && getImmediateNamespaceName().isEmpty()
                           ? "\\" : getNamespaceName(this, false);
    return ClassReferenceImpl.resolveGlobal(this, name, namespaceName, false);
  }

  public static boolean isTemplateType(PhpDocType docType) {
    String name = docType.getName();
    if (name == null) {
      return false;
    }
    // True when the name matches a template declared in the containing doc comment, or in that of
    // the enclosing function or class.
    Collection<? extends PhpNamedElement> res = tryResolveTemplates(docType, name);
    return !res.isEmpty();
  }

  private static @NotNull Collection<? extends PhpNamedElement> tryResolveTemplates(PsiElement docType, String name) {
    // @template T
    final PhpDocComment phpDocComment = PhpPsiUtil.getParentOfClass(docType, PhpDocComment.class);
    if (phpDocComment != null) {
      PhpDocTemplateParameter res = findTemplatesWithName(name, phpDocComment);
      if (res != null) {
        // psi element resolved
        return Collections.singletonList(res);
      } else {
        Function parentOfClass = PhpPsiUtil.getParentOfClass(phpDocComment, Function.class);
        if (parentOfClass != null && parentOfClass.getDocComment() != null) {
          PhpDocComment functionDocComment = parentOfClass.getDocComment();
          res = findTemplatesWithName(name, functionDocComment);
          if (res != null) {
            // psi element resolved
            return Collections.singletonList(res);
          }
        }

        PhpClass phpClass = PhpPsiUtil.getParentOfClass(phpDocComment, PhpClass.class);
        if (phpClass != null && phpClass.getDocComment() != null) {
          PhpDocComment classDocComment = phpClass.getDocComment();
          res = findTemplatesWithName(name, classDocComment);
          if (res != null) {
            // psi element resolved
            return Collections.singletonList(res);
          }
        }
      }
    }
    return Collections.emptyList();
  }

  private static @Nullable PhpDocTemplateParameter findTemplatesWithName(String name, PhpDocComment phpDocComment) {
    // Collects the name elements declared under every template tag name that the generics provider
    // knows.
    final Stream<PsiElement> children =
      PhpGenericsTemplatesCustomDocTagValueStubProvider.getTypeNamesPsi(phpDocComment,
                                                                        PhpGenericsBaseExtendedWithGenericTypeProvider.getTemplateNames());

    // The match is exact and case-sensitive on the text. The matched element's parent is cast to
    // PhpDocTemplateParameter, so the provider's name elements must sit directly inside a template
    // parameter.
    PsiElement value = StreamEx.of(children).findFirst(c -> c.getText().equals(name)).orElse(null);
    if (value != null) {
      return ((PhpDocTemplateParameter)value.getParent());
    }
    return null;
  }

  private static PsiElementResolveResult[] resolveDocTypeAliases(PhpDocType phpDocType) {
    // Each alias is mapped to its identifier element. Aliases without an identifier are dropped
    // and duplicates removed, so the array is empty when no alias matches.
    return StreamEx.of(PhpDocTagAliasTypeProvider.resolveTypeAliases(phpDocType))
      .map(PhpDocTagAliasTypeProvider::getAliasIdentifier)
      .nonNull()
      .distinct()
      .map(PsiElementResolveResult::new)
      .toArray(PsiElementResolveResult.class);
  }

  @Override
  public @NotNull Collection<String> getSignatureParts() {
    return Collections.emptyList();
  }

  @Override
  public @NotNull String getName() {
    ASTNode nameNode = getNameNode();
    // Never null: an element without a name node reports "".
    return nameNode != null ? nameNode.getText() : "";
  }

  @Override
  public @NotNull String getNamespaceName() {
    // Unlike the private lookups above, this public form applies the primitive check, so an
    // unprefixed primitive gets "\" before findNamespaceName settles the effective namespace.
    return getNamespaceName(this, true);
  }

  private static @NotNull String getNamespaceName(@NotNull PhpReference type, boolean checkTypePrimitives) {
    String namespaceName = getImmediateNamespaceName(type, checkTypePrimitives);
    return PhpReferenceImpl.findNamespaceName(namespaceName, type);
  }

  @Override
  public @NotNull String getImmediateNamespaceName() {
    return getImmediateNamespaceName(this, true);
  }

  public static String getImmediateNamespaceName(@NotNull PhpReferenceBase type, boolean checkTypePrimitives) {
    // The written prefix wins when present. Otherwise, with checkTypePrimitives set, a primitive,
    // resource or number name gets "\", and anything else gets "".
    final PhpNamespaceReference nsRef =
      (PhpNamespaceReference)PhpPsiUtil.getChildByCondition(type, PhpNamespaceReference.INSTANCEOF);
    if (nsRef != null) {
      return nsRef.getFullName();
    }
    if (checkTypePrimitives &&
        (PhpType.isPrimitiveType(type.getName()) || PhpType.isResourceOrNumberType(type.getName()))) {
      return "\\";
    }
    return "";
  }

  @Override
  public boolean isAbsolute() {
    String namespaceName = getImmediateNamespaceName();
    // This also holds for an unprefixed primitive, whose immediate namespace is "\" because of the
    // primitive check.
    if (StringUtil.startsWithChar(namespaceName, '\\')) {
      return true;
    }
    return false;
  }

  @Override
  public @NotNull String getFQN() {
    // For an unprefixed primitive name this is "\" followed by the name.
    return getNamespaceName() + getName();
  }

  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    if (element instanceof PhpClass) {
      // Comparing class names by FQN is tried first, and a full resolve runs only when that fails.
      // A match then needs a valid result that is the very same element.
      if (PhpLangUtil.equalsClassNames(getFQN(), ((PhpClass)element).getFQN())) {
        return true;
      }
      return ContainerUtil.exists(multiResolve(false), result -> result.isValidResult() && result.getElement() == element);
    } else if (element instanceof PhpDocTemplateParameterImpl) {
        // Template parameters are compared by name alone.
        return this.getName().equals(((PhpDocTemplateParameterImpl)element).getName());
    }
    return false;
  }

  public Object @NotNull [] getVariants() {
    // Variants are the uncached incomplete-code resolve results.
    return multiResolve(true);
  }

  public boolean isSoft() {
    // Soft references are not highlighted by the platform as unresolved, so an unknown doc type
    // raises no unresolved-reference error.
    return true;
  }

  @Override
  public PsiReference getReference() {
    return this;
  }

  @Override
  public @NotNull PhpType getType() {
    PhpType typeFromAST = PhpTypeInfo.getType(this);
    // The type is recomputed when the stored type has several parametrised parts but the
    // visitor-inferred native type has fewer. The recompute uses a visitor whose getType is always
    // empty, then reapplies the array dimension counted from the text.
    if (typeFromAST.getTypesWithParametrisedParts().size() > 1 &&
        inferNativeType().getTypesWithParametrisedParts().size() < typeFromAST.getTypesWithParametrisedParts().size()) {
      PhpType ternaryTypeFromAST = PhpTypeInfo.getTypeFromAST(this, new PhpTypeAnalyserVisitor() {
        @Override
        public @NotNull PhpType getType() {
          return new PhpType();
        }
      });
      int numberOfArrays = PhpType.getPluralDimension(getText());
      return ternaryTypeFromAST.pluralise(numberOfArrays);
    }
    return typeFromAST;
  }

  public @NotNull PhpType inferNativeType() {
    PhpTypeAnalyserVisitor visitor = new PhpTypeAnalyserVisitor();
    // accept dispatches to visitPhpDocType on the visitor, which collects the type.
    accept(visitor);

    return visitor.getType();
  }

  // conditional type: "is" identifier together with "?" and ":" text tokens
  public static boolean isConditionalType(ASTNode node) {
    ASTNode[] identifiers = node.getChildren(DOC_IDENTIFIER_TS);
    ASTNode[] docTextTokens = node.getChildren(DOC_TEXT_TS);
    // All three tokens must be direct children, but their order in the text is not checked.
    return ContainerUtil.exists(identifiers, element -> "is".equals(element.getText())) &&
           ContainerUtil.exists(docTextTokens, element -> "?".equals(element.getText())) &&
           ContainerUtil.exists(docTextTokens, element -> ":".equals(element.getText()));
  }

  public static boolean isFloatArrayShapeType(String fullReferenceText) {
    // Matches "1.5", "-.5", "+3" and plain integers such as "12". "1." fails because the pattern
    // needs at least one digit after an optional dot.
    return fullReferenceText.matches("[-+]?[0-9]*\\.?[0-9]+");
  }

  public static boolean isNegationType(String fullReferenceText) {
    // Any leading "!" counts, whatever follows it.
    return fullReferenceText.startsWith("!");
  }

  public static boolean isAdvancedCallable(PhpDocType phpDocType) {
    // Any direct ":" text token marks the type as advanced.
    return ContainerUtil.exists(phpDocType.getNode().getChildren(DOC_TEXT_TS), element -> element.getText().equals(":"));
  }

  public static boolean isClassStringType(String fullReferenceText) {
    // Array suffixes must be stripped first: getType passes unpluralised text, so
    // "class-string<T>[]" is checked as "class-string<T>".
    return fullReferenceText.equals("class-string") ||
    fullReferenceText.startsWith("class-string<");
  }

  public static void visitPhpDocTypeConditionalTypesAware(@Nullable PhpDocType docType, @NotNull Consumer<PhpDocType> consumer) {
    // A null type is ignored. A non-conditional type goes straight to the consumer, while a
    // conditional one has both of its branches visited recursively. Nested conditionals are
    // therefore flattened into their leaf types, and the subject before "is" is never visited.
    if (docType == null) return;

    if (!isConditionalType(docType.getNode())) {
      consumer.accept(docType);
    } else {
      // The first "?" and the first ":" mark the branches; a missing one leaves that branch
      // unvisited.
      ASTNode[] docTextTokens = docType.getNode().getChildren(DOC_TEXT_TS);
      ASTNode ifNode = ContainerUtil.find(docTextTokens, element -> element.getText().equals("?"));
      ASTNode elseNode = ContainerUtil.find(docTextTokens, element -> element.getText().equals(":"));

      visitConditionalTypeBranch(ifNode, consumer);
      visitConditionalTypeBranch(elseNode, consumer);
    }
  }

  private static void visitConditionalTypeBranch(@Nullable ASTNode node, Consumer<PhpDocType> consumer) {
    if (node == null) return;

    // Leading asterisks and whitespace after the marker are skipped to reach the first significant
    // sibling. Inside the run, raw next siblings are used, so only doc types and pipes continue
    // the walk. A union such as A|B visits both members, and the ":" after the then-branch ends
    // that walk.
    PsiElement nextSibling = PhpPsiUtil.getNextSibling(node.getPsi(), element ->
      PhpPsiUtil.isOfType(element, PhpDocTokenTypes.DOC_LEADING_ASTERISK) || element instanceof PsiWhiteSpace
    );
    while (nextSibling instanceof PhpDocType || PhpPsiUtil.isOfType(nextSibling, PhpDocTokenTypes.DOC_PIPE)) {
      if (nextSibling instanceof PhpDocType) {
        visitPhpDocTypeConditionalTypesAware((PhpDocType)nextSibling, consumer);
      }
      nextSibling = nextSibling.getNextSibling();
    }
  }

  public static @NotNull PhpType getType(@NotNull PhpReference classReference, @NotNull String fullReferenceText) {
    // Checks run in order and the first match wins. A list keyword gives array and a quoted string
    // gives string; a negation gives mixed. A conditional gives the union of its branch types, and
    // a parenthesised type takes its declaration type with the text's array dimension.
    if (PhpPsiUtil.isOfType(classReference.getFirstChild(), PhpTokenTypes.kwLIST)) {
      return PhpType.ARRAY;
    }
    if (classReference instanceof PhpDocType && StringUtil.isQuotedString(fullReferenceText)) {
      return PhpType.STRING;
    }
    if (classReference instanceof PhpDocType && isNegationType(fullReferenceText)) {
      return PhpType.MIXED;
    }
    if (classReference instanceof PhpDocType && isConditionalType(classReference.getNode())) {
      PhpType result = new PhpType();
      visitPhpDocTypeConditionalTypesAware((PhpDocType)classReference, docType -> {
        result.add(docType.getType());
      });
      return result;
    }
    if (classReference instanceof PhpDocType && PhpPsiUtil.isOfType(classReference.getFirstChild(), PhpDocTokenTypes.DOC_LPAREN)) {
      return PhpDocTagImpl.getTypeFromDeclaration(classReference).pluralise(PhpType.getPluralDimension(fullReferenceText));
    }
    int pluralDimension = PhpType.getPluralDimension(fullReferenceText);
    // The array suffixes are stripped so the class-string check and the int-range check see the
    // bare type.
    String unpluralizeText = PhpType.unpluralize(fullReferenceText, pluralDimension);
    if (classReference instanceof PhpDocType && isClassStringType(unpluralizeText)) {
      // type in the form of class-string<T>
      final PhpDocComment phpDocComment = PhpPsiUtil.getParentOfClass(classReference, PhpDocComment.class);
      // Outside a doc comment the class-string case falls through to ordinary class handling.
      // Inside one, the result is "\class-string" parametrised by the FQNs that getTemplateFQNs
      // returns for the comment owner's templates.
      if (phpDocComment != null) {
        final PsiElement owner = phpDocComment.getOwner();
        final Collection<String> templates = owner instanceof PhpNamedElement
                                             ? PhpGenericsBaseExtendedWithGenericTypeProvider.getTemplates((PhpNamedElement)owner)
                                             : Collections.emptyList();
        final List<String> templatesFQNs = PhpGenericsTemplatesCustomDocTagValueStubProvider.getTemplateFQNs(classReference, templates, elt -> ObjectUtils.tryCast(elt, PhpDocType.class));
        PhpType resultType = PhpType.from(PhpType.createParametrizedType("\\class-string", templatesFQNs));
        return resultType.pluralise(pluralDimension);
      }
    }

    String name = classReference.getName();
    if ("int".equals(name)) {
      // For int, the first two text or identifier tokens after the attribute list's first child
      // are read as range bounds. Both must pass isIntRangeBound, so int<1, 5> with accepted
      // bounds gives int parametrised by "1" and "5". Otherwise processing continues as for a
      // plain name.
      PsiElement listElement = PhpPsiUtil.getChildOfType(classReference, PhpDocElementTypes.phpDocAttributeList);
      PsiElement first = listElement != null ? listElement.getFirstChild() : null;
      PsiElement firstRangePart = PhpPsiUtil.getNextSiblingByCondition(first, PhpDocTypeImpl::isRangeParameter);
      PsiElement secondPart = PhpPsiUtil.getNextSiblingByCondition(firstRangePart, PhpDocTypeImpl::isRangeParameter);
      if (firstRangePart != null && secondPart != null) {
        String firstParamString = firstRangePart.getText();
        String secondParamString = secondPart.getText();
        if (PhpDocTagParser.isIntRangeBound(firstParamString) && PhpDocTagParser.isIntRangeBound(secondParamString)) {
          return PhpType.createParametrized(name, firstParamString, secondParamString);
        }
      }
    }
    String className = getClassReferenceFQN(classReference, name);

    PhpType result = new PhpType();
    // Only a polymorphic name without generic arguments, in a @return tag inside a class that has
    // templates, adds the class signature parametrised by its signed template names. The plain
    // class string is still added below.
    if (PhpTypeSignatureKey.POLYMORPHIC_CLASS.isSigned(className) &&
        !fullReferenceText.contains("<")) {
      if (classReference.getParent() instanceof PhpDocReturnTag) {
        // name is the polymorphic class reference
        final PhpClass phpClass = PhpPsiUtil.getParentOfClass(classReference, PhpClass.class);
        if (phpClass != null) {
          final Collection<String> templates = PhpGenericsBaseExtendedWithGenericTypeProvider.getTemplates(phpClass);
          final List<String> templatesFQNs = ContainerUtil.map(templates, PhpGenericsExtendedTypeProvider.KEY::sign);
          if (!templatesFQNs.isEmpty()) {
            String parametrizedType = PhpType.createParametrizedType(className, templatesFQNs.toArray(String[]::new));
            String pluralizedString = pluralDimension >= 0 ? PhpType.pluralise(parametrizedType, pluralDimension) : parametrizedType;
            result.add(pluralizedString);
          }
        }
      }
    }
    // A negative dimension leaves the name unpluralised. A one-character result, such as a bare
    // backslash, is not added.
    String pluralizedString = pluralDimension >= 0 ? PhpType.pluralise(className, pluralDimension) : className;
    if (pluralizedString.length() > 1) {
      result.add(pluralizedString);
    }
    // An unqualified callback is signed for PhpDocCallbackTP. A fully qualified spelling stays a
    // plain class type.
    if ("callback".equalsIgnoreCase(PhpLangUtil.toShortName(className)) && !PhpLangUtil.isFqn(fullReferenceText)) {
      return result.map(PhpDocCallbackTP::sign);
    }
    return result;
  }

  public static String getClassReferenceFQN(final @NotNull PhpReference classReference, String name) {
    // "parent" is passed through unresolved.
    if ("parent".equals(name)) {
      return "parent";
    }
    Collection<? extends PhpNamedElement> classes = resolveLocal(classReference);
    if (!classes.isEmpty()) {
      // The first locally resolved element supplies the type. A special name that counts as
      // polymorphic for that class is signed with POLYMORPHIC_CLASS, which getType then detects.
      final PhpNamedElement resolved = classes.iterator().next();
      String typeString = resolved.getType().toString();
      if (resolved instanceof PhpClass && isPolymorphicClassReference(name, (PhpClass)resolved)) {
        typeString = PhpTypeSignatureKey.POLYMORPHIC_CLASS.sign(typeString);
      }
      return typeString;
    }

    // Special class names get no namespace, while other names get the primitive-aware namespace
    // before PhpDocUtil builds the type string.
    String namespace = (PhpLangUtil.isClassNameSpecial(name) ? "" : getNamespaceName(classReference, true));
    return PhpDocUtil.getTypeString(namespace + name, classReference);
  }

  private static boolean isRangeParameter(PsiElement it) {
    return PhpPsiUtil.isOfType(it, PhpDocTokenTypes.DOC_TEXT, PhpDocTokenTypes.DOC_IDENTIFIER);
  }

  public static boolean isPolymorphicClassReference(@NotNull String name, @Nullable PhpClass phpClass) {
    // Any special name counts, except "self", which counts only inside a trait.
    return PhpLangUtil.isClassNameSpecial(name) && (!"self".equals(name) || (phpClass != null && phpClass.isTrait()));
  }

  public static @NotNull PhpType getLocalType(@NotNull PhpDocType type) {
    // Uses the element's whole text as the full reference text, so array suffixes and generic
    // arguments are included.
    return getType(type, type.getText());
  }
}
