/*
 * Models a PHPDoc comment as a PSI element, built either from a stub or from a parsed AST node,
 * and answers queries about its tags and about the code element it documents. Tag lookups by class
 * go through a map from tag class to tags that is cached on the comment and built in one walk over
 * its tags with non-empty names. Classes outside the fixed set fall back to a fresh walk and log a
 * warning. Lookups by tag name walk the tags on every call. getOwner finds the documented element
 * by looking at what follows the comment, then narrows groups, parameter lists and closures to a
 * single element.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethodTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocCommentStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocCoversTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocDataProviderTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocDependsTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocExpectedExceptionTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocGroupTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocLangTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocLinkTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocPropertyTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocThrowsTag;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPsiElementImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public class PhpDocCommentImpl extends PhpPsiElementImpl<PhpDocCommentStub> implements PhpDocComment {
  private static final Logger LOG = Logger.getInstance(PhpDocCommentImpl.class);

  /**
   * Tag classes served from the cached map; getDocTagByClass also serves PhpDocTag itself from the
   * cache, while any other class takes the slow path and logs a warning.
   */
  private static final Collection<Class<? extends PhpDocTag>> CLASSES_TO_FETCH =
    Set.of(
      PhpDocCoversTag.class,
      PhpDocDataProviderTag.class,
      PhpDocDependsTag.class,
      PhpDocExpectedExceptionTag.class,
      PhpDocGroupTag.class,
      PhpDocLangTag.class,
      PhpDocLinkTag.class,
      PhpDocParamTag.class,
      PhpDocPropertyTag.class,
      PhpDocReturnTag.class,
      PhpDocMethodTag.class,
      PhpDocThrowsTag.class);

  public PhpDocCommentImpl(PhpDocCommentStub stub) {
    super(stub, PhpDocStubElementTypes.DOC_COMMENT);
  }

  public PhpDocCommentImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull IElementType getTokenType() {
    return getIElementType();
  }

  @Override
  public @Nullable PhpDocReturnTag getReturnTag() {
    // Returns null when there is no @return tag; otherwise the first one, cast from the PhpDocTag
    // array that the name lookup returns.
    return (PhpDocReturnTag)ArrayUtil.getFirstElement(getTagElementsByName("@return"));
  }

  @Override
  public PhpDocLinkTag @Nullable [] getLinkTags() {
    return getDocTagByClass(PhpDocLinkTag.class).toArray(new PhpDocLinkTag[0]);
  }

  @Override
  public @Unmodifiable @NotNull List<PhpDocParamTag> getParamTags() {
    // Keeps param-class tags named @param or @var in any letter case, so a tag written "@VAR" is
    // kept here even though isVarTag would reject it.
    var list = ContainerUtil.filter(getDocTagByClass(PhpDocParamTag.class), tag -> {
      final String name = tag.getName();
      return "@param".equalsIgnoreCase(name) || "@var".equalsIgnoreCase(name);
    });
    return list;
  }

  public <T extends PhpDocTag> List<T> getDocTagByClass(Class<T> aClass) {
    if (CLASSES_TO_FETCH.contains(aClass) || aClass.equals(PhpDocTag.class)) {
      return getDocTagsByClassCached(aClass);
    }
    else {
      LOG.warn(aClass.getName() + " is not present in " + PhpDocCommentImpl.class.getSimpleName() + "#CLASSES_TO_FETCH, slow path will be used");
      List<T> tags = new ArrayList<>();
      // Repeats the walk on every call and skips tags with empty names, just as the cached map
      // does, so both paths return the same kind of result.
      PhpDocUtil.processTagElementsByPredicate(this, tag -> tags.add(aClass.cast(tag)), tag -> aClass.isInstance(tag) && StringUtil.isNotEmpty(tag.getName()));
      return tags;
    }
  }

  private <T extends PhpDocTag> List<T> getDocTagsByClassCached(Class<T> aClass) {
    return (List<T>)getTagsByClass(this).get(aClass);
  }

  @SuppressWarnings("unchecked")
  private static MultiMap<Class<? extends PhpDocTag>, PhpDocTag> getTagsByClass(@NotNull PhpDocComment comment) {
    // The map is cached on this comment with the comment as its only dependency, so it is rebuilt
    // after the comment changes. Each tag is stored twice, under the first listed class it is an
    // instance of and under PhpDocTag. For example, a @throws tag lands under PhpDocThrowsTag and
    // PhpDocTag. A tag that matches no listed class makes find return null and is filed under a
    // null key.
    return CachedValuesManager.getCachedValue(comment, () -> {
      MultiMap<Class<? extends PhpDocTag>, PhpDocTag> res = MultiMap.create();
      PhpDocUtil.processTagElementsByPredicate(comment, t -> {
        Class<? extends PhpDocTag> clazz = ContainerUtil.find(CLASSES_TO_FETCH, c -> c.isAssignableFrom(t.getClass()));
        res.putValue(clazz, t);
        res.putValue(PhpDocTag.class, t);
      }, tag -> StringUtil.isNotEmpty(tag.getName()));
      return CachedValueProvider.Result.createSingleDependency(res, comment);
    });
  }

  @Override
  public @NotNull List<PhpDocPropertyTag> getPropertyTags() {
    return getDocTagByClass(PhpDocPropertyTag.class);
  }

  @Override
  public PhpDocParamTag getVarTag() {
    // getOnlyItem gives null unless there is exactly one var tag, so a comment with two @var lines
    // has no single var tag.
    return ContainerUtil.getOnlyItem(getVarTags());
  }

  public @NotNull Collection<PhpDocParamTag> getVarTags() {
    return ContainerUtil.filter(getDocTagByClass(PhpDocParamTag.class), paramTag -> isVarTag(paramTag));
  }

  public static boolean isVarTag(PhpDocParamTag paramTag) {
    final String name = paramTag.getName();
    // The comparison is case-sensitive and also accepts @type, unlike the filter in getParamTags.
    return "@var".equals(name) || "@type".equals(name);
  }

  @Override
  public PhpDocMethod @NotNull [] getMethods() {
    Collection<PhpDocMethod> result = new SmartList<>();
    List<PhpDocMethodTag> tags = getDocTagByClass(PhpDocMethodTag.class);
    for (PhpDocMethodTag tag : tags) {
      // Each method tag adds its PhpDocMethod stub child when it has one; tags without such a
      // child are skipped.
      ContainerUtil.addIfNotNull(result, PsiTreeUtil.getStubChildOfType(tag, PhpDocMethod.class));
    }
    // Returns the shared empty array when no tag produced a method.
    return result.isEmpty() ? PhpDocMethod.EMPTY_ARRAY : result.toArray(PhpDocMethod.EMPTY_ARRAY);
  }

  @Override
  public PhpDocTag @NotNull [] getTagElementsByName(String tagName) {
    // A null name returns an empty array without walking the tags.
    if (tagName == null) {
      return PhpDocTag.EMPTY_ARRAY;
    }

    List<PhpDocTag> tags = new ArrayList<>();
    PhpDocUtil.consumeTagElementsByName(this, tagName, tag -> tags.add(tag));
    return tags.toArray(PhpDocTag.EMPTY_ARRAY);
  }

  @Override
  public PhpType[] getExceptionClasses() {
    List<PhpType> exceptionClasses = new ArrayList<>();

    for (PhpDocTag exceptionTag : getTagElementsByName("@throws")) {

      // Adds one type per @throws tag, in the order the tags appear.
      exceptionClasses.add(exceptionTag.getType());
    }

    return exceptionClasses.toArray(new PhpType[0]);
  }

  @Override
  public PsiElement getOwner() {
    // The owner is found from the comment's next sibling onward; a comment with nothing after it
    // has no owner.
    PsiElement next = this.getNextPsiSibling();
    if (next == null) {
      return null;
    }
    PsiElement owner = findNextPhpPsiElement(next);
    if (owner == null) {
      return null;
    }
    IElementType elementType = owner.getNode().getElementType();
    // Field, class-constant and constant groups are narrowed to their first member, so a comment
    // above "public $a, $b;" is owned by $a.
    if (elementType == PhpElementTypes.CLASS_FIELDS) {
      owner = PhpPsiUtil.getChildOfType(owner, PhpStubElementTypes.CLASS_FIELD);
    } else if (elementType == PhpElementTypes.CLASS_CONSTANTS) {
      owner = PhpPsiUtil.getChildOfType(owner, PhpStubElementTypes.CLASS_CONST);
    } else if (elementType == PhpElementTypes.CONSTANTS) {
      owner = PhpPsiUtil.getChildOfType(owner, PhpStubElementTypes.CONST);
    } else if (owner instanceof ParameterList) {
      PsiElement parameter = ((ParameterList)owner).getParameter(0);
      if (parameter instanceof PhpPsiElement && PhpPsiUtil.isOfType(parameter, PhpElementTypes.CLOSURE)) {
        owner = ((PhpPsiElement)parameter).getFirstPsiChild();
      } else if (parameter instanceof PhpPromotedFieldParameterImpl) {
        owner = parameter;
      }
    }
    else if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(elementType)) {
      PsiElement parent = owner.getParent();
      if (PhpPsiUtil.isOfType(parent, PhpStubElementTypes.NAMESPACE)) {
        owner = owner.getFirstChild();
      }
    }
    else if (!(owner instanceof PhpNamedElement)) {
      var prevAttribute = PhpPsiUtil.getPrevSiblingByCondition(this, PhpAttributesList.class::isInstance);
      if (prevAttribute != null) {
        owner = getParent();
      }
    }
    // A closure found through tryGetOwnerForClosure takes precedence; otherwise the owner found
    // above is returned.
    return ObjectUtils.chooseNotNull(tryGetOwnerForClosure(owner), owner);
  }

  /**
   * Unwraps the owner recursively through an assignment's value, a return's argument or a
   * parameter list's first parameter until it reaches a closure element. In that case it returns
   * the closure Function, and in every other case it returns null.
   */
  private static @Nullable PsiElement tryGetOwnerForClosure(PsiElement owner) {
    if (PhpPsiUtil.isOfType(owner, PhpElementTypes.CLOSURE)) {
      Function closure = PhpPsiUtil.getChildOfClass(owner, Function.class);
      if (closure != null && closure.isClosure()) {
        return closure;
      }
    }
    // Try reveal the owner for the case of closure as default argument:
    // function x(
    //   $func = /** doc comment for closure func */ static function() {}
    // ) {}
    PsiElement closureParentDocHolder = owner instanceof Statement ? owner.getFirstChild() : owner;
    if (closureParentDocHolder instanceof AssignmentExpression) {
      return tryGetOwnerForClosure(((AssignmentExpression)closureParentDocHolder).getValue());
    } else if (closureParentDocHolder instanceof PhpReturn) {
      return tryGetOwnerForClosure(((PhpReturn)closureParentDocHolder).getArgument());
    } else if (closureParentDocHolder instanceof ParameterList) {
      return tryGetOwnerForClosure(((ParameterList)closureParentDocHolder).getParameter(0));
    }
    return null;
  }

  @Nullable
  @Override
  public PhpDocParamTag getParamTagByName(String name) {
    // Returns the first param or var tag, in document order, whose variable name equals the given
    // name exactly; it returns null when none matches.
    for (PhpDocParamTag tag : getParamTags()) {
      String tn = tag.getVarName();
      if (tn != null && tn.equals(name)) {
        return tag;
      }
    }
    return null;
  }

  @Override
  public boolean hasInheritDocTag() {
    // Checks both the camel-case and the lower-case spelling of the inheritDoc tag, each by a
    // separate lookup.
    return PhpDocUtil.hasDocTagWithName(this, "@inheritDoc") || PhpDocUtil.hasDocTagWithName(this, "@inheritdoc");
  }
}
