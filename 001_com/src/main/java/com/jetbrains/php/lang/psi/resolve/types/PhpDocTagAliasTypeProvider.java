package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpDocTypeAliasesIndex;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Types of PhpDoc type aliases: a class declares "@psalm-type UserId = int" (any tool prefix) or imports one
 * with "@psalm-import-type UserId from Other [as Alias]", and its doc types may then name the alias. Such a
 * doc type is typed KEY + the declaring class's FQN + "." + the alias name, completed from the type aliases
 * index.
 */
public final class PhpDocTagAliasTypeProvider implements PhpTypeProvider4 {
  /**
   * The signature prefix for alias types. getKey hands this same char to the type system.
   */
  public static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('\u2A10');

  @Override
  public char getKey() {
    return KEY.getKey();
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    // Only doc types get a type here. Any other element gives null.
    if (!(element instanceof PhpDocType docType)) return null;
    PhpType result = new PhpType();
    for (PhpDocTag tag : resolveTypeAliases(docType)) {
      String signature = getAliasSignature(tag);
      // A tag whose signature cannot be built is skipped, e.g. one without an owner class or a
      // name.
      if (signature != null) result.add(signature);
    }
    // Null rather than an empty type when no alias matched.
    return result.isEmpty() ? null : result;
  }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    String classFqn = classFqnFromSignature(expression);
    String typeName = typeNameFromSignature(expression);
    // Text that is not a well-formed alias signature completes to null.
    if (classFqn == null || typeName == null) return null;
    PhpType result = new PhpType();
    // Every index value for the class FQN maps alias names to types. The types from all such
    // values are merged.
    for (Map<String, PhpType> aliases : FileBasedIndex.getInstance().getValues(PhpDocTypeAliasesIndex.KEY, classFqn, GlobalSearchScope.allScope(project))) {
      result.add(aliases.get(typeName));
    }
    // Unlike getType, an empty result is returned as is, not as null.
    return result;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    // Signatures of this key resolve to no elements.
    return Collections.emptyList();
  }

  /** The class of an alias signature, null for other text. */
  public static @Nullable String classFqnFromSignature(@NotNull String signature) {
    if (!KEY.isSigned(signature)) return null;
    String data = KEY.unsign(signature);
    // The last dot splits class from alias name: "\A\B.UserId" gives the class "\A\B".
    int dot = data.lastIndexOf('.');
    // dot > 0 rejects an empty class part, as in ".UserId".
    return dot > 0 ? data.substring(0, dot) : null;
  }

  /** The alias name of an alias signature, null for other text. */
  public static @Nullable String typeNameFromSignature(@NotNull String signature) {
    if (!KEY.isSigned(signature)) return null;
    String data = KEY.unsign(signature);
    int dot = data.lastIndexOf('.');
    // An empty name after the dot, as in "\A\B.", gives null.
    return dot > 0 && dot < data.length() - 1 ? data.substring(dot + 1) : null;
  }

  /** The name a tag gives its alias: the one after "as" in an import, else the first name in the tag. */
  public static @Nullable PsiElement getAliasIdentifier(@NotNull PhpDocTag tag) {
    List<PsiElement> identifiers = identifiers(tag);
    if (isImportTag(tag)) {
      // The loop stops one short of the end so that "as" always has a name after it. A trailing
      // "as" falls back to the first identifier.
      for (int i = 0; i + 1 < identifiers.size(); i++) {
        if ("as".equals(identifiers.get(i).getText())) return identifiers.get(i + 1);
      }
    }
    // A declaration names its alias first. An import without "as" keeps the imported name, which
    // is also first.
    return identifiers.isEmpty() ? null : identifiers.get(0);
  }

  /** The tags of the doc type's class that declare or import an alias of the doc type's name. */
  public static @NotNull Collection<PhpDocTag> resolveTypeAliases(@NotNull PhpDocType docType) {
    String name = docType.getName();
    PhpClass phpClass = getOwnerClass(docType);
    PhpDocComment comment = phpClass != null ? phpClass.getDocComment() : null;
    // Without a name or a class doc comment there is nothing to search.
    if (name == null || comment == null) return Collections.emptyList();
    List<PhpDocTag> result = new ArrayList<>();
    for (PhpDocTag tag : PsiTreeUtil.findChildrenOfType(comment, PhpDocTag.class)) {
      // The tag holding the doc type is skipped, so "@psalm-type A = A|int" does not resolve A to
      // itself.
      if (!isAliasTag(tag) || PsiTreeUtil.isAncestor(tag, docType, false)) continue;
      PsiElement alias = getAliasIdentifier(tag);
      if (alias != null && name.equals(alias.getText())) result.add(tag);
    }
    return result;
  }

  private static @Nullable String getAliasSignature(@NotNull PhpDocTag tag) {
    // The owner class gives the FQN for declarations and the namespace for imports.
    PhpClass phpClass = getOwnerClass(tag);
    List<PsiElement> identifiers = identifiers(tag);
    if (phpClass == null || identifiers.isEmpty()) return null;
    // "@psalm-type UserId = int" in class \A\B gives the signed "\A\B.UserId".
    if (!isImportTag(tag)) return KEY.sign(phpClass.getFQN() + "." + identifiers.get(0).getText());
    // "@psalm-import-type Name from Other": the alias as the other class declares it.
    for (int i = 0; i + 1 < identifiers.size(); i++) {
      if ("from".equals(identifiers.get(i).getText())) {
        // The class name is read from the element after "from"; if there is none, the result is
        // null.
        PsiElement from = PhpPsiUtil.getNextSiblingIgnoreWhitespace(identifiers.get(i), true);
        if (from == null) return null;
        String className = from.getText();
        // A leading backslash marks a fully qualified name. Any other name is joined to the
        // owner's namespace: "Other" in namespace A gives "\A\Other".
        String classFqn = className.startsWith("\\") ? className : PhpLangUtil.concat(PhpLangUtil.toFQN(phpClass.getNamespaceName()), className);
        return KEY.sign(classFqn + "." + identifiers.get(0).getText());
      }
    }
    // An import with no "from" that is followed by an identifier has no signature.
    return null;
  }

  private static @Nullable PhpClass getOwnerClass(@NotNull PsiElement element) {
    // Not strict, so the element may itself be the comment.
    PhpDocComment comment = PsiTreeUtil.getParentOfType(element, PhpDocComment.class, false);
    PsiElement owner = comment != null ? comment.getOwner() : null;
    if (owner instanceof PhpClass phpClass) return phpClass;
    // A comment on a class member points to the member's class.
    if (owner instanceof PhpClassMember member) return member.getContainingClass();
    // With no owner, the class around the element itself is looked for; this may be null.
    return PsiTreeUtil.getParentOfType(owner != null ? owner : element, PhpClass.class);
  }

  private static @NotNull List<PsiElement> identifiers(@NotNull PhpDocTag tag) {
    List<PsiElement> identifiers = new ArrayList<>();
    for (PsiElement child = tag.getFirstChild(); child != null; child = child.getNextSibling()) {
      // Only direct identifier children count, in text order. Index 0 is the alias or the imported
      // name.
      if (PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_IDENTIFIER)) identifiers.add(child);
    }
    return identifiers;
  }

  private static boolean isImportTag(@NotNull PhpDocTag tag) {
    // Matches any tool prefix, e.g. "@psalm-import-type" or "@phpstan-import-type".
    return tag.getName().endsWith("-import-type");
  }

  private static boolean isAliasTag(@NotNull PhpDocTag tag) {
    String name = tag.getName();
    // Any prefixed "-type" tag counts, but the plain "@type" does not. Since "&&" binds tighter
    // than "||", an import tag always passes.
    return isImportTag(tag) || name.endsWith("-type") && !name.equals("@type");
  }
}
