/*
 * Holds a parameter name, its candidate fully qualified type names and a nullable flag, and turns
 * them into either a PhpType or type-hint strings for a language level. getTypeHints drops every
 * hint when \mixed is present but the level lacks mixed type hints. Otherwise it collapses plural
 * types into \array and maps each name through getQualifiedTypeHint. That method may return null
 * for a type the level cannot express, and nulls and duplicates are then removed. Class names are
 * shortened relative to the scope element when one is given.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Such an object allows to create method parameter with type hint
 */
public class PhpParameterInfo {
  @NotNull
  private final String name;
  @NotNull
  private final Collection<String> possibleTypesFqns;
  private final boolean nullable;

  public PhpParameterInfo(@NotNull String name, @NotNull Collection<String> possibleTypesFqns, boolean nullable) {
    this.name = name;
    this.possibleTypesFqns = possibleTypesFqns;
    this.nullable = nullable;
  }

  /**
   * With no types and nullable false, createType yields an empty PhpType and getTypeHints an empty
   * list.
   */
  public PhpParameterInfo(String name) {
    this(name, Collections.emptyList(), false);
  }

  public @NotNull String getName() {
    return name;
  }

  public boolean isNullable() {
    return nullable;
  }

  public @NotNull PhpType createType() {
    PhpType type = new PhpType();
    possibleTypesFqns.forEach(type::add);
    // NULL is added only next to at least one other type, so a nullable parameter with no known
    // types still gets an empty type rather than a bare null.
    if (isNullable() && !type.isEmpty()) {
      type.add(PhpType.NULL);
    }

    return type;
  }

  public @NotNull Collection<String> getTypeHints(@NotNull PhpLanguageLevel languageLevel, @Nullable PhpPsiElement scope) {
    return getTypeHints(languageLevel, scope, possibleTypesFqns);
  }

  private static @NotNull Collection<String> getTypeHints(@NotNull PhpLanguageLevel languageLevel,
                                                          @Nullable PhpPsiElement scope,
                                                          Collection<String> fqns) {
    // Matched case-insensitively, so "\MIXED" also counts.
    boolean containsMixed = fqns.stream().anyMatch(t -> "\\mixed".equalsIgnoreCase(t));
    if (containsMixed && !(languageLevel.hasFeature(PhpLanguageFeature.MIXED_TYPE_HINT))) {
      // Dropping all hints, rather than only the mixed one, avoids emitting a partial hint that
      // would be narrower than the real type.
      return Collections.emptyList();
    }
    return StreamEx
      .of(replacePluralsWithArray(fqns))
      .map(t -> getQualifiedTypeHint(languageLevel, scope, t))
      .nonNull()
      .distinct()
      .toList();
  }

  private static Collection<String> replacePluralsWithArray(@NotNull Collection<String> fqns) {
    // Two plural entries both become "\array" and distinct() keeps one, before any hint is
    // computed.
    return fqns.stream().map(f -> PhpType.isPluralType(f) ? "\\array" : f).distinct().collect(Collectors.toList());
  }

  private static @Nullable String getQualifiedTypeHint(PhpLanguageLevel languageLevel,
                                                       @Nullable PhpPsiElement scope,
                                                       String typeString) {
    // Without standalone false/true support, both become \bool and go through the primitive branch
    // again, so the level still decides whether bool is allowed.
    if (("\\false".equals(typeString) || "\\true".equals(typeString))
        && !languageLevel.hasFeature(PhpLanguageFeature.STANDALONE_NULL_FALSE)) {
      return getQualifiedTypeHint(languageLevel, scope, "\\bool");
    }
    if (PhpType.isPrimitiveType(typeString) || PhpType.isResourceOrNumberType(typeString)) {
      // A primitive the level cannot use as a parameter hint maps to null and is filtered out by
      // nonNull() in the caller.
      return PhpLangUtil.isParameterTypeHint(languageLevel, typeString) ? PhpType.toString(typeString) : null;
    }
    else {
      if (PhpLangUtil.isPhpReservedClassName(typeString)) return typeString;
      return createQualifiedName(scope, typeString);
    }
  }

  private static String createQualifiedName(@Nullable PhpPsiElement scope, @Nullable String typeString) {
    // With no scope, the name is returned unchanged as given, so it stays fully qualified.
    return scope == null || typeString == null ? typeString : PhpCodeInsightUtil.createQualifiedName(scope, PhpLangUtil.toFQN(typeString));
  }
}
