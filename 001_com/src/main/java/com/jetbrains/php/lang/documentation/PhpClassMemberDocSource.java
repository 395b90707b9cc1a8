/*
 * Documents a class member by choosing a delegate source from the member's kind when it is
 * constructed. Most getters forward to that delegate. The title, container info, package data and
 * custom sections are built here instead: the title is prefixed with "static" when @staticvar is
 * tagged, package data is read from the containing class, and methods gain Overrides and
 * Implements sections from the first super methods found.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.lang.documentation.QuickDocHighlightingHelper;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;

import java.util.Collection;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpClassMemberDocSource extends PhpNamedElementDocSource {

  private final PhpClassMember myMember;
  private final PhpDocSource mySourceDelegate;

  public PhpClassMemberDocSource(PhpClassMember namedElement, boolean isGenerationForRenderedDoc) {
    super(namedElement, isGenerationForRenderedDoc);
    myMember = namedElement;
    // A method gets function documentation, a field is documented with its parent list as the
    // attribute owner, an enum case gets named-element documentation, and any other member falls
    // back to the default source.
    if (namedElement instanceof Method) {
      mySourceDelegate = new PhpFunctionDocSource((Method)namedElement, isGenerationForRenderedDoc);
    }
    else if (namedElement instanceof Field) {
      mySourceDelegate = new PhpAttributesOwnerElementDocSource(namedElement, ((Field)namedElement).getParentList(), isGenerationForRenderedDoc);
    }
    else if (namedElement instanceof PhpEnumCase){
      mySourceDelegate = new PhpNamedElementDocSource(namedElement, isGenerationForRenderedDoc);
    }
    else {
      mySourceDelegate = new PhpDefaultDocSource(namedElement, isGenerationForRenderedDoc);
    }
  }

  @Override
  public @Nullable PhpDocComment getDocComment() {
    return mySourceDelegate.getDocComment();
  }

  /**
   * Prefixes the title with "static" when the doc comment has a @staticvar tag.
   */
  @Override
  public @NotNull @NlsSafe String getTitle() {
    String res = mySourceDelegate.getTitle();
    // The tag check reads the member's own doc comment, not the delegate's getDocComment.
    PhpDocComment comment = myMember.getDocComment();

    // For example, a delegate title "$count" with @staticvar becomes "static $count". A title that
    // already contains "static" anywhere, even as part of a word, stays as it is.
    res = addSuffix(comment, "static", "staticvar", res);
    return res;
  }

  private static String addSuffix(final PhpDocComment docComment, final String suffix, final @Nullable String tag, String value) {
    // A null tag means the tag name is the suffix itself, so "static" would check "@static".
    String docTag = "@" + (tag == null ? suffix : tag);
    if (docComment != null && PhpDocUtil.hasDocTagWithName(docComment, docTag) && !value.contains(suffix)) {
      value = suffix + ' ' + value;
    }
    return value;
  }

  @Override
  public @NotNull String getDescription() {
    return mySourceDelegate.getDescription();
  }

  @Override
  public String getParameters() {
    return mySourceDelegate.getParameters();
  }

  @Override
  public String getReturnType() {
    return mySourceDelegate.getReturnType();
  }

  @Override
  public String getReturn() {
    return mySourceDelegate.getReturn();
  }

  @Override
  public String getSince() {
    return mySourceDelegate.getSince();
  }

  @Override
  public String getUses() {
    return mySourceDelegate.getUses();
  }

  @Override
  public String getLinks() { return mySourceDelegate.getLinks(); }

  @Override
  public String getSeeItems() { return mySourceDelegate.getSeeItems(); }

  @Override
  public String getVersion() { return mySourceDelegate.getVersion(); }

  @Override
  public String getThrows() {
    return mySourceDelegate.getThrows();
  }

  @Override
  public HtmlChunk.Element getContainerInfo() {
    // A member with no containing class has no container info; otherwise the class FQN and icon
    // are shown.
    final PhpClass clazz = myMember.getContainingClass();
    if (clazz == null) {
      return null;
    }
    return getContainerInfo(clazz.getFQN(), PhpNamespaceDocSource.getIcon(clazz), myElement);
  }

  @Override
  public String getPackage() {
    // Package data always comes from the containing class's doc comment, read through a fresh
    // class source; a member-level @package is not consulted. The result is null when there is no
    // class.
    final PhpClass c = myMember.getContainingClass();
    return c != null ? new PhpClassDocSource(c, myIsGenerationForRenderedDoc).getPackage() :
           null;
  }

  @Override
  public String getSubpackage() {
    final PhpClass c = myMember.getContainingClass();
    return c != null ? new PhpClassDocSource(c, myIsGenerationForRenderedDoc).getSubpackage() :
           null;
  }

  @Override
  public @Nullable String getVar() {
    return mySourceDelegate.getVar();
  }

  @Override
  public @NotNull Collection<PhpDocSection> getCustomSections() {
    // Only methods get hierarchy sections; all other members keep the parent's sections.
    if (!(myElement instanceof Method method)) {
      return super.getCustomSections();
    }
    final Ref<PhpClassMember> overriddenMember = new Ref<>();
    final Ref<PhpClassMember> implementedMember = new Ref<>();
    // The walk stops as soon as the processor returns false, which happens once both an overridden
    // and an implemented method are found. The first interface method found fills the implemented
    // slot, and the first method from a non-interface class fills the overridden slot.
    PhpClassHierarchyUtils.processSuperMethods(method,
                                               (superMethod, subClass, baseClass) -> {
                                                 PhpClass containingClass = superMethod.getContainingClass();
                                                 if (containingClass == null) {
                                                   // A super method without a containing class fills
                                                   // neither slot, and the walk goes on.
                                                   return overriddenMember.isNull() || implementedMember.isNull();
                                                 }
                                                 if (containingClass.isInterface()) {
                                                   if (implementedMember.isNull()) {
                                                     implementedMember.set(superMethod);
                                                   }
                                                 } else {
                                                   if (overriddenMember.isNull()) {
                                                     overriddenMember.set(superMethod);
                                                   }
                                                 }
                                                 return overriddenMember.isNull() || implementedMember.isNull();
                                               });

    // Either section may be missing, so a method with no super methods gets an empty collection.
    Collection<PhpDocSection> result = new SmartList<>();
    if (!overriddenMember.isNull()) {
      result.add(new PhpDocSection("Overrides", getMessageWithLink(overriddenMember.get())));
    }
    if (!implementedMember.isNull()) {
      result.add(new PhpDocSection("Implements",
                                   getMessageWithLink(implementedMember.get())));
    }

    return result;
  }

  private static String getMessageWithLink(PhpClassMember member) {
    @Nls StringBuilder sb = new StringBuilder();
    appendLink(sb, member);
    // The link is wrapped as inline code so the section shows it as code.
    return QuickDocHighlightingHelper.wrapWithInlineCodeTag(sb).toString();
  }

  public static void appendLink(StringBuilder buf, PhpClassMember member) {
    // Dots in the FQN become "::", so "\A\B.foo" is shown as "\A\B::foo".
    appendLink(buf, member.getFQN().replace(".", "::"), false);
  }
}
