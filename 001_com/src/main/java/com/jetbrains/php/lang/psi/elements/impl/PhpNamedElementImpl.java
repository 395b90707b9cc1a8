/*
 * Base PSI implementation for named PHP elements. It answers questions about names, namespaces,
 * deprecation, the internal flag, attributes and language-level availability. Each answer prefers
 * data from a green stub when one exists. Otherwise it reads the syntax tree and the element's
 * PHPDoc comment. Deprecation is decided in two stages: a version is found first, then every
 * registered deprecation provider must agree that the element is deprecated.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.NamedStub;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpDeprecationProvider;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.stubs.PhpNamedStub;
import com.jetbrains.php.lang.psi.stubs.PhpNamedTypedStub;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpNamedElementImpl<T extends NamedStub> extends PhpTypedElementImpl<T> implements PhpNamedElement {
  /**
   * Caches the parameter array of the first availability-range attribute, computed through
   * getCachedValueStubBuildOptimized, so that the "from" and "to" lookups share one search.
   */
  private static final Key<StubBuildCachedValue<PsiElement[]>> AVAILABLE_IN_RANGE_STUB_BUILDING_KEY = Key.create("php.stub.available.in.range");

  public PhpNamedElementImpl(ASTNode node) {
    super(node);
  }

  protected PhpNamedElementImpl(final T stub, @NotNull final IElementType nodeType) {
    super(stub, nodeType);
  }

  @Override
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getPresentation(this);
  }

  public PsiElement getNameIdentifier() {
    final ASTNode node = getNameNode();

    return node != null ? node.getPsi() : null;
  }

  @Override
  @Nullable
  public ASTNode getNameNode() {
    return getNode().findChildByType(PhpTokenTypes.IDENTIFIER);
  }

  /**
   * With a green stub the stored name is used, and a null stub name becomes "". Without a stub the
   * identifier text is used with one leading "PS_UNRESERVE_PREFIX_" removed, so an identifier
   * "PS_UNRESERVE_PREFIX_list" yields "list". With no identifier the result is "".
   */
  @NotNull
  public @NlsSafe String getName() {
    final T stub = getGreenStub();
    if (stub != null) {
      String stubName = stub.getName();
      return stubName != null ? stubName : "";
    }

    final ASTNode nameNode = getNameNode();
    if (nameNode != null) {
      return StringUtil.trimStart(nameNode.getText(), "PS_UNRESERVE_PREFIX_");
    }

    return "";
  }

  /**
   * Same rules as getName, but it returns a subsequence of the node's characters instead of
   * building a String.
   */
  @NotNull
  public CharSequence getNameCS() {
    final T stub = getGreenStub();
    if (stub != null) {
      String stubName = stub.getName();
      return stubName != null ? stubName : "";
    }

    final ASTNode nameNode = getNameNode();
    if (nameNode != null) {
      final CharSequence name = nameNode.getChars();
      if (StringUtil.startsWith(name, "PS_UNRESERVE_PREFIX_")) {
        return name.subSequence("PS_UNRESERVE_PREFIX_".length(), name.length());
      }
      return name;
    }

    return "";
  }

  /**
   * Points the text offset at the name identifier when there is one, so the offset lands on the
   * name rather than on the start of the element.
   */
  @Override
  public int getTextOffset() {
    final ASTNode nameNode = getNameNode();
    if (nameNode != null) {
      return nameNode.getStartOffset();
    }

    return super.getTextOffset();
  }

  @Nullable
  public PhpDocComment getDocComment() {
    return PhpPsiUtil.getDocCommentFor(this);
  }

  /**
   * Gives the processor only this element's own doc comment, which may be null. The processor's
   * return value is ignored.
   */
  public void processDocs(final Processor<PhpDocComment> processor) {
    processor.process(getDocComment());
  }

  /**
   * The namespace part always starts and ends with a backslash, so "\Foo\" plus "Bar" gives
   * "\Foo\Bar".
   */
  @NotNull
  public @NlsSafe String getFQN() {
    return getNamespaceName() + getName();
  }

  @NotNull
  public @NlsSafe String getNamespaceName() {
    return getNamespace(this);
  }

  /**
   * The file's main namespace name takes priority. When it is null, the FQN of the nearest
   * enclosing PhpNamespace is used, or "" if there is none. The containing file is cast to PhpFile
   * without a check.
   */
  @NotNull
  public static String getNamespace(@NotNull PsiElement psiElement) {
    String name = ((PhpFile) psiElement.getContainingFile()).getMainNamespaceName();
    if (name == null) {
      PhpNamespace namespace = PhpPsiUtil.getParentOfClass(psiElement, false, PhpNamespace.class);
      name = namespace != null ? namespace.getFQN() : "";
    }

    // Normalises both ends: "" becomes "\", and "Foo" becomes "Foo\" and then "\Foo\". A name that
    // already reads "\Foo\" is returned unchanged.
    if (!name.endsWith("\\")) {
      name += "\\";
    }

    return StringUtil.startsWithChar(name, '\\') ? name : '\\' + name;
  }

  /**
   * The element's own version is used first. Only when that is null are doc comments scanned
   * through processDocs. Having a version is not enough on its own: the providers can still veto.
   */
  @Override
  public boolean isDeprecated() {
    String deprecatedSince = PhpNamedElementImpl.getDeprecatedSinceVersion(this);
    if (deprecatedSince == null) {
      deprecatedSince = getDeprecatedSinceVersionFromSuperCommentsSkippingInheritDoc();
    }
    return deprecatedSince != null && isDeprecated(this, deprecatedSince);
  }

  @Nullable
  protected String getDeprecatedSinceVersionFromSuperCommentsSkippingInheritDoc() {
    Ref<String> minVersion = new Ref<>(null);
    // Returning false stops the scan. The scan continues only past a comment that has no
    // @deprecated tag but does have an inheritDoc tag. A null comment stops it at once.
    processDocs(c -> {
      if (c == null) return false;
      String sinceVersion = getDeprecatedSinceVersion(c);
      if (sinceVersion == null) {
        return c.hasInheritDocTag();
      }
      else {
        // Keeps the lowest version seen. Each version is compared after parsing, and any string
        // that does not parse is treated as PhpLanguageLevel.DEFAULT for the comparison.
        if (minVersion.isNull() || parseVersion(minVersion.get()).compareTo(parseVersion(sinceVersion)) > 0) {
          minVersion.set(sinceVersion);
        }
      }
      return false;
    });
    return minVersion.get();
  }

  @NotNull
  private static PhpLanguageLevel parseVersion(String version) {
    return ObjectUtils.notNull(PhpLanguageLevel.parse(version), PhpLanguageLevel.DEFAULT);
  }

  /**
   * With no providers the element counts as deprecated. Otherwise a single provider answering
   * false makes the result false.
   */
  private static boolean isDeprecated(@NotNull PhpNamedElement element, @NotNull String version) {
    final List<PhpDeprecationProvider> providers = PhpDeprecationProvider.getProvidersForElement(element);

    if (providers.isEmpty()) return true;

    for (PhpDeprecationProvider provider : providers) {
      if (!provider.isDeprecated(element, version)) return false;
    }

    return true;
  }

  @Nullable
  protected String getDeprecationVersionFromDocComment() {
    final PhpDocComment docComment = getDocComment();
    if (docComment != null) {
      final String deprecatedTag = getDeprecatedSinceVersion(docComment);
      if (deprecatedTag != null) {
        return deprecatedTag;
      }
    }
    return null;
  }

  @Nullable
  private static String getDeprecatedSinceVersion(final PhpDocComment docComment) {
    // Only the first @deprecated tag is read, even when the comment has several.
    final PhpDocTag deprecatedTag = ArrayUtil.getFirstElement(docComment.getTagElementsByName("@deprecated"));
    if (deprecatedTag != null) {
      return PhpNamedElementImpl.getVersionString(deprecatedTag);
    }
    return null;
  }

  public static String getDeprecatedSinceVersion(@NotNull final PhpNamedElement element) {
    // Doc PSI elements and elements that are not PhpNamedElementImpl get null.
    if (element instanceof PhpDocPsiElement || !(element instanceof PhpNamedElementImpl)) {
      return null;
    }

    // Order of precedence: deprecation attribute info, then a PhpNamedTypedStub's stored version,
    // then the doc comment. Any other stub type falls through to the doc comment.
    if (element instanceof PhpDeprecationAttributeOwner) {
      final PhpDeprecationAttributeOwner.PhpDeprecationInfo info = ((PhpDeprecationAttributeOwner) element).getDeprecationInfo();
      if (info != null) {
        // An attribute with no version, or an empty one, maps to the default language level's
        // version string.
        return PhpNamedElementImpl.getOrDefaultVersion(info.getVersion());
      }
    }

    final PhpNamedTypedStub<?> stub = ObjectUtils.tryCast(((PhpNamedElementImpl<?>) element).getGreenStub(), PhpNamedTypedStub.class);

    if (stub != null) {
      return stub.getDeprecatedSinceVersion();
    }
    return ((PhpNamedElementImpl<?>) element).getDeprecationVersionFromDocComment();
  }

  @NotNull
  public static String getVersionString(final PhpDocTag tag) {
    // Takes the leading version from the tag text, so "7.4 use bar()" gives "7.4". Empty text
    // gives the default version string.
    return PhpNamedElementImpl.getOrDefaultVersion(getVersionString(tag.getTagValue()));
  }

  @NotNull
  private static String getOrDefaultVersion(final String deprecatedVersionFromTag) {
    // nullize turns "" into null, so both null and an empty string fall back to
    // PhpLanguageLevel.DEFAULT's version string.
    return ObjectUtils.notNull(StringUtil.nullize(deprecatedVersionFromTag), PhpLanguageLevel.DEFAULT.getVersionString());
  }

  /**
   * Returns the longest prefix of digits and dots after trimming. For example " 8.1.0-beta" gives
   * "8.1.0", while "since 8" gives "" because its first character is neither a digit nor a dot.
   */
  private static String getVersionString(final String value) {
    final String afterTrim = value.trim();
    int i;
    for (i = 0; i < afterTrim.length(); i++) {
      char c = afterTrim.charAt(i);
      if (!(Character.isDigit(c) || c == '.')) break;
    }
    return afterTrim.substring(0, i);
  }


  @Override
  public boolean isInternal() {
    // Either stub type answers directly from its stored flag. Only when there is no such stub is
    // the doc comment examined.
    if (getGreenStub() instanceof PhpNamedTypedStub) {
      return ((PhpNamedTypedStub<?>) getGreenStub()).isInternal();
    }
    else if (getGreenStub() instanceof PhpNamedStub) {
      return ((PhpNamedStub<?>) getGreenStub()).isInternal();
    }

    PhpDocComment docComment = getDocComment();
    if (docComment != null) {
      PsiElement[] elements = docComment.getTagElementsByName("@internal");
      for (PsiElement element : elements) {
        if (element instanceof PhpDocTag) {
          // Only an @internal tag with an empty value counts. A tag followed by any text is
          // ignored.
          if (StringUtil.isEmpty(((PhpDocTag) element).getTagValue())) {
            return true;
          }
        }
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return toStringWithValue(this, getName());
  }

  protected static Collection<PhpAttribute> getAttributesStubAware(StubBasedPsiElementBase<?> element) {
    StubElement<?> stub = element.getGreenStub();
    if (stub != null) {
      // With a stub, attribute stubs are read from the stub children and the AST is never touched.
      // An empty result becomes an immutable empty list.
      PhpAttribute[] attributes =
        stub.getChildrenByType(PhpStubElementTypes.ATTRIBUTE, count -> count == 0 ? PhpAttribute.EMPTY_ARRAY : new PhpAttribute[count]);

      return attributes.length > 0 ? Arrays.asList(attributes) : Collections.emptyList();
    }
    PsiElement nameIdentifier = element instanceof PhpNamedElement ? ((PhpNamedElement)element).getNameIdentifier() : null;
    // Without a stub, the attribute lists among the element's children are flattened into one
    // list. The third argument matches only the name identifier itself, and matches nothing when
    // there is no identifier.
    return PhpPsiUtil.getChildren(element, PhpAttributesList.class::isInstance, i -> nameIdentifier != null && (nameIdentifier == i))
      .stream().flatMap(e -> ((PhpAttributesList)e).getAttributes().stream()).collect(Collectors.toList());
  }

  @Nullable
  protected String getAvailableInLanguageLevelFromAstBased() {
    // The lower bound is the argument named "from", or else the first positional argument.
    return findParameterByNameOrIndex(getAvailableInLanguageLevelRangeParameter(this), "from", 0);
  }

  @Nullable
  protected String getAvailableInLanguageLevelToAstBased() {
    // The upper bound is the argument named "to", or else the second positional argument.
    return findParameterByNameOrIndex(getAvailableInLanguageLevelRangeParameter(this), "to", 1);
  }

  private static PsiElement[] getAvailableInLanguageLevelRangeParameter(PhpNamedElement element) {
    // The result depends only on the element itself. It is an empty array when the element is not
    // an attributes owner or lacks the attribute. Only the first matching attribute is consulted.
    return PhpPsiElementImpl.getCachedValueStubBuildOptimized(
      element, AVAILABLE_IN_RANGE_STUB_BUILDING_KEY, () -> {
        PsiElement[] res = PsiElement.EMPTY_ARRAY;
        if (element instanceof PhpAttributesOwner ao) {
          PhpAttribute item =
            ContainerUtil.getFirstItem(ao.getAttributes("\\JetBrains\\PhpStorm\\Internal\\PhpStormStubsElementAvailable"));
          if (item != null) {
            res = item.getParameters();
          }
        }
        return CachedValueProvider.Result.createSingleDependency(res, element);
      });
  }

  protected static String findParameterByNameOrIndex(PsiElement[] parameters, final String name, int index) {
    final PsiElement s = getElement(parameters, name, index);
    // Only string literal arguments produce a value. Any other expression, or a missing argument,
    // gives null.
    return s instanceof StringLiteralExpression str ? str.getContents() : null;
  }

  @Nullable
  static PsiElement getElement(PsiElement[] parameters, final String name, int index) {
    // A named argument wins over position. The positional fallback applies only if the parameter
    // at that index is unnamed. For (to: "8.0") looking up "from" at 0, nothing is named "from"
    // and parameters[0] is named, so the result is null. For ("7.4") at index 0 the result is that
    // literal. At index 1 it is null, because only one parameter exists.
    PsiElement byName = ContainerUtil.find(parameters, p -> {
      PsiElement identifier = ParameterListImpl.getNameIdentifier(p);
      return identifier != null && identifier.getText().equals(name);
    });

    return byName != null ? byName
                          : index < parameters.length && ParameterListImpl.getNameIdentifier(parameters[index]) == null
                            ? parameters[index]
                            : null;
  }
}
