package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharBasedTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider4;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The key of template types (@template T): a type that names a template is signed with it, and the
 * generic type providers substitute it by what the template stands for at a call or in a subclass. A
 * template no provider substituted stays unresolved: this provider resolves none by itself. It also reads
 * the type aliases a doc comment declares (@psalm-type Name = type).
 */
public final class PhpGenericsExtendedTypeProvider implements PhpTypeProvider4 {
  /**
   * Signs template names; the generic providers replace these signatures, and nothing here
   * resolves them.
   */
  public static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('\u2A0E');

  @Override
  public char getKey() {
    return KEY.getKey();
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    // Gives no type of its own: other generic providers sign templates with KEY.
    return null;
  }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    // Null, so a template that no provider substituted stays unresolved.
    return null;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    return Collections.emptyList();
  }

  /** The template's name from its signature ("#" KEY "\T" gives "\T"); other text as it is. */
  public static @NotNull String unsign(@NotNull String signature) {
    return KEY.unsign(signature);
  }

  /**
   * The type aliases the comment declares with the given tag ("@psalm-type UserId = int"): each alias
   * name with its type (the tag's doc types, or else the type names written after the name).
   */
  public static @NotNull Map<String, PhpType> getCustomTypes(@NotNull PhpDocComment comment, @NotNull String tagName) {
    Map<String, PhpType> result = new LinkedHashMap<>();
    for (PhpDocTag tag : comment.getTagElementsByName(tagName)) {
      String value = tag.getTagValue().trim();
      // The alias name is the leading run of letters, digits and '_'; "UserId = int" gives
      // "UserId".
      int end = 0;
      while (end < value.length() && (Character.isLetterOrDigit(value.charAt(end)) || value.charAt(end) == '_')) end++;
      // A value that is empty or starts with any other char ("$x", "=") declares no alias and is
      // skipped.
      if (end == 0) continue;
      String name = value.substring(0, end);
      // Doc types parsed by the tag come first; reading the text is only the fallback when they
      // give nothing.
      PhpType type = PsiTreeUtil.getChildOfType(tag, PhpDocType.class) != null ? PhpDocTagImpl.getTypeFromDeclaration(tag) : new PhpType();
      if (type.isEmpty()) {
        String definition = value.substring(end).trim();
        // The '=' is optional: "UserId int" and "UserId = int" both give "int".
        if (definition.startsWith("=")) definition = definition.substring(1).trim();
        for (String part : definition.split("\\|")) {
          String typeName = part.trim();
          // Each part is made absolute: "int|Foo" gives "\int" and "\Foo", while "\Bar" is kept.
          if (!typeName.isEmpty()) type.add(typeName.startsWith("\\") ? typeName : "\\" + typeName);
        }
      }
      // A name declared twice gets the union of its types; an alias with no type is dropped.
      // LinkedHashMap keeps declaration order.
      if (!type.isEmpty()) result.merge(name, type, PhpType::or);
    }
    return result;
  }
}
