package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpCustomDocTagValuesStubProvider;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTemplateParameterImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpDocPrefixProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import one.util.streamex.StreamEx;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * The template tags of PhpDoc (@template T, @extends Base&lt;T&gt;, @mixin, @use) and the names they go by
 * (plain and with each registered tool prefix, such as "@psalm-"); a template tag keeps its template's name
 * in its stub, so the templates of an element are read without its tree.
 */
public final class PhpGenericsTemplatesCustomDocTagValueStubProvider implements PhpCustomDocTagValuesStubProvider {

  /** Each name as a tag ("@name") and with each registered tool prefix. */
  public static String @NotNull [] getTagNamesWithSuffixes(String @NotNull ... names) {
    // Prefixes are read from the extension point on each call; for "extends" and prefix "@psalm-"
    // this gives "@psalm-extends", then "@extends". distinct drops repeats when two prefixes give
    // the same name.
    return StreamEx.of(names)
      .flatMap(name -> StreamEx.of(PhpDocPrefixProvider.EP_NAME.getExtensionList()).map(p -> p.getPrefix() + name).append("@" + name))
      .distinct()
      .toArray(String[]::new);
  }

  /** The tags that give the templates of a class's parent or interfaces. */
  public static String @NotNull [] getExtendedNames() {
    // The "template-" forms are listed too, so both spellings are read.
    return getTagNamesWithSuffixes("extends", "template-extends", "implements", "template-implements");
  }

  public static String @NotNull [] getMixinNames() {
    return getTagNamesWithSuffixes("mixin");
  }

  /** The tags that give the templates of a used trait. */
  public static String @NotNull [] getUsedNames() {
    return getTagNamesWithSuffixes("use", "template-use");
  }

  /** The names of the templates the comment declares, in order. */
  public static @NotNull Collection<String> getTemplates(@Nullable PhpDocComment comment) {
    return PhpGenericsBaseExtendedWithGenericTypeProvider.getTemplates(comment);
  }

  /** The name elements of the template parameters the comment's tags of the given names declare. */
  public static @NotNull Stream<PsiElement> getTypeNamesPsi(@Nullable PhpDocComment comment, String @NotNull [] tagNames) {
    // A null comment gives an empty stream, not null.
    if (comment == null) return Stream.empty();
    List<PsiElement> names = new ArrayList<>();
    for (String tagName : tagNames) {
      for (PhpDocTag tag : comment.getTagElementsByName(tagName)) {
        for (PhpDocTemplateParameterImpl parameter : PsiTreeUtil.findChildrenOfType(tag, PhpDocTemplateParameterImpl.class)) {
          ASTNode nameNode = parameter.getNameNode();
          // A parameter without a name node adds nothing.
          if (nameNode != null) names.add(nameNode.getPsi());
        }
      }
    }
    return names.stream();
  }

  /**
   * The generic type a tag gives, in parts: the type itself, then its type arguments ("Collection&lt;int, T&gt;"
   * gives "\Collection", "\int", "\T"); none when the tag gives no generic type.
   */
  public static @NotNull Stream<String> templatesParts(@NotNull PhpDocTag tag) {
    // Only the first parametrised type of the tag counts; any later ones are ignored.
    for (String type : tag.getType().getTypesWithParametrisedParts()) {
      if (PhpType.hasParameterizedPart(type)) {
        List<String> parts = new ArrayList<>();
        // The bare type goes first: decodeExtendedClassAndTemplate reads part 0 as the class.
        parts.add(PhpType.removeParametrisedType(type));
        parts.addAll(PhpType.getParametrizedParts(type));
        return parts.stream();
      }
    }
    return Stream.empty();
  }

  /**
   * The type arguments of a generic doc type (the T of class-string&lt;T&gt;): a template of the element is
   * signed with the template key, any other name is taken by its FQN.
   */
  public static @NotNull List<String> getTemplateFQNs(@NotNull PsiElement docType,
                                                      @NotNull Collection<String> templates,
                                                      @NotNull Function<? super PsiElement, ? extends PhpReference> toReference) {
    List<String> result = new ArrayList<>();
    // Every doc type below docType is visited, at any depth, so nested arguments are collected
    // too.
    for (PhpDocType argument : PsiTreeUtil.findChildrenOfType(docType, PhpDocType.class)) {
      PhpReference reference = toReference.apply(argument);
      if (reference == null) continue;
      String name = reference.getName();
      // The name is matched as written; a template T becomes "#" KEY "\T". A reference with no FQN
      // is dropped, so the list may be shorter than the argument count.
      if (name != null && templates.contains(name)) {
        result.add(PhpGenericsExtendedTypeProvider.KEY.sign(PhpLangUtil.toFQN(name)));
      }
      else if (reference.getFQN() != null) {
        result.add(reference.getFQN());
      }
    }
    return result;
  }

  /** The generic type a tag gives, encoded as its parts joined by "|" ("\\Base|\\int|\\T"); null when it gives none. */
  public static @Nullable String encodeTemplateParts(@NotNull PhpDocTag tag) {
    List<String> parts = templatesParts(tag).toList();
    // The parts are joined by "|", which the decoder splits on; a part that contained "|" would
    // not come back whole.
    return parts.isEmpty() ? null : String.join("|", parts);
  }

  /** The class and the type arguments of an encoded generic type. */
  public static @NotNull Pair<String, List<String>> decodeExtendedClassAndTemplate(@NotNull String encoded) {
    List<String> parts = StringUtil.split(encoded, "|");
    // "\Base|\int|\T" gives ("\Base", ["\int", "\T"]); when the split yields nothing, the whole
    // text is the class with no arguments.
    return parts.isEmpty() ? Pair.create(encoded, Collections.emptyList()) : Pair.create(parts.get(0), parts.subList(1, parts.size()));
  }

  /** A template tag keeps the name of its template; an @extends, @implements, @use or @mixin tag its encoded generic type. */
  @Override
  public @Nullable String getCustomValueToSaveIntoStubs(@NotNull PhpDocTag tagElement) {
    String name = tagElement.getName();
    // Template tags are checked first and store only the template's name; a tag without a template
    // parameter stores nothing.
    if (Arrays.asList(PhpGenericsBaseExtendedWithGenericTypeProvider.getTemplateNames()).contains(name)) {
      PhpDocTemplateParameterImpl parameter = PsiTreeUtil.findChildOfType(tagElement, PhpDocTemplateParameterImpl.class);
      return parameter != null ? parameter.getName() : null;
    }
    // These tags store their encoded generic type, which decodeExtendedClassAndTemplate reads
    // back.
    if (Arrays.asList(getExtendedNames()).contains(name) || Arrays.asList(getUsedNames()).contains(name) ||
        Arrays.asList(getMixinNames()).contains(name)) {
      return encodeTemplateParts(tagElement);
    }
    // Any other tag stores no custom value.
    return null;
  }
}
