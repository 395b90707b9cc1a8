/*
 * Rewrites a PHP field's declared type to a given parent type, and offers static helpers that turn
 * a PhpType into declaration text. The constructor renders the type once, so getName can show it.
 * applyFix later finds the field from the fix's anchor element and writes the stored PhpType
 * itself, not the rendered text. getDeclaredTypeString drops self-signed entries, globalizes the
 * type and removes unknown parts, and shortens names against the context element's import scope.
 * It then checks how many parts remain against the project's language features, and yields null, a
 * ?T form or a |-joined union.
 */
package com.jetbrains.php.lang.inspections.quickfix.type;

import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeFieldTypeToMatchSuperQuickFix extends PsiUpdateModCommandQuickFix {
  /**
   * Type that applyFix writes into the field.
   */
  private final PhpType mySuperType;
  /**
   * Rendered text of mySuperType for the menu label; null when the type cannot be written at the
   * project's language level.
   */
  private final String myTypeStr;

  public PhpChangeFieldTypeToMatchSuperQuickFix(Field field, PhpType globalizedSuperType) {
    mySuperType = globalizedSuperType;
    myTypeStr = getDeclaredTypeString(field.getProject(), mySuperType, field);
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("quickfix.change.field.type.to.match.super");
  }

  @Override
  public @NotNull String getName() {
    // Labels come in order: the rendered type; a removal message when the parent type is empty;
    // otherwise the generic family name, for example when the text is null.
    if (StringUtil.isNotEmpty(myTypeStr)) {
      return PhpBundle.message("quickfix.change.field.type.to.match.super.0", myTypeStr);
    }
    else if (mySuperType.isEmpty()) {
      return PhpBundle.message("quickfix.change.field.type.to.match.super.remove");
    }

    return getFamilyName();
  }


  @Override
  protected void applyFix(@NotNull final Project project, @NotNull final PsiElement element, @NotNull ModPsiUpdater updater) {
    final Field field = getTargetField(element);

    if (field == null) {
      return;
    }

    // Applies the full PhpType, so the field still changes even when myTypeStr was null.
    field.updateType(mySuperType);
  }

  /**
   * The anchor is either directly inside the field, or its parent is searched for a child Field;
   * null input or no match yields null and applyFix does nothing.
   */
  static @Nullable Field getTargetField(@Nullable PsiElement element) {
    if (element == null) {
      return null;
    }

    final PsiElement parent = element.getParent();

    if (parent instanceof Field) {
      return (Field)parent;
    }


    return PhpPsiUtil.getChildByCondition(parent, Field.INSTANCEOF);
  }

  /**
   * @param declaredType         Type parsed from phpdoc / type hint
   * @param contextElement       Anchor element that will be used to make use statements
   */
  public static @Nullable String getDeclaredTypeString(@NotNull final Project project,
                                                       @NotNull PhpType declaredType,
                                                       @Nullable PsiElement contextElement) {
    return getDeclaredTypeString(project, declaredType, contextElement, false);
  }

  /**
   * With mergeGenericTypes false, plural types such as int[] are written as array.
   */
  public static @Nullable String getDeclaredTypeString(@NotNull final Project project,
                                                       @NotNull PhpType declaredType,
                                                       @Nullable PsiElement contextElement,
                                                       boolean mergeGenericTypes) {
    // A lone false cannot stand as a type without standalone null/false support, so it widens to
    // the boolean type.
    if (declaredType.getTypes().contains("\\false") && declaredType.size() == 1 &&
        !PhpLanguageFeature.STANDALONE_NULL_FALSE.isSupported(project)) {
      return PhpType.BOOLEAN.toString();
    }
    final boolean isNullable = declaredType.isNullable();
    // A lone null has no valid declaration without that feature, so no text is produced.
    if (isNullable && declaredType.size() == 1 && !PhpLanguageFeature.STANDALONE_NULL_FALSE.isSupported(project)) {
      return null;
    }
    Collection<String> normalizedTypeStrings = getNormalizedTypeStrings(project, declaredType, contextElement, mergeGenericTypes);
    final boolean unionSupported = PhpLanguageFeature.UNION_TYPES.isSupported(project);
    // In a union, each intersection part is parenthesized when mixed intersection/union types are
    // supported, otherwise split into members; distinct drops repeats, e.g. A&B with C gives A, B,
    // C.
    final Collection<String> normalizedTypes = normalizedTypeStrings.stream()
        .flatMap(type -> mapIntersectionTypeForUnion(project, type, normalizedTypeStrings.size() > 1))
        .distinct()
        .toList();
    if (normalizedTypes.isEmpty()) return null;
    // Without union types, two parts are only writable when one is null, and three or more never
    // are.
    if (normalizedTypes.size() == 2 && !isNullable && !unionSupported) return null;
    if (normalizedTypes.size() > 2 && !unionSupported) return null;
    // Two parts with null become the nullable short form, e.g. Foo and null give ?Foo.
    if (normalizedTypes.size() == 2 && isNullable) {
      final String firstNonNull = ContainerUtil.getFirstItem(
        ContainerUtil.filter(normalizedTypes, ts -> !PhpType.isNull(PhpLangUtil.toFQN(ts))));
      return "?" + firstNonNull;
    }

    // Every other case joins with |, e.g. int|string; a single part is returned alone.
    return StringUtil.join(normalizedTypes, "|");
  }

  private static Stream<String> mapIntersectionTypeForUnion(@NotNull Project project, String type, boolean isUnionType) {
    if (PhpType.isIntersectionType(type) && isUnionType) {
      if (PhpLanguageFeature.INTERSECTION_AND_UNION_IN_SAME_TYPE.isSupported(project)) {
        return Stream.of("(" + type + ")");
      }
      final List<String> split = StringUtil.split(type, "&");
      return split.stream();
    }
    return Stream.of(type);
  }

  private static @NotNull Collection<String> getNormalizedTypeStrings(@NotNull Project project,
                                                                      @NotNull PhpType declaredType,
                                                                      @Nullable PsiElement contextElement, boolean mergeGenericTypes) {
    // Self-signed entries are removed before globalizing and re-added as the literal self at the
    // end.
    PhpType declaredTypeWithoutSelf = declaredType.filterOut(PhpTypeSignatureKey.SELF_CLASS::isSigned);
    PhpType globalType = declaredTypeWithoutSelf.global(project).filterUnknown();

    List<String> normalizedTypes = StreamEx.of(globalType.getTypes())
      .map(t -> {
        // Several plural types, e.g. int[] and string[], collapse into one array entry after
        // distinct.
        if (!mergeGenericTypes && PhpType.isPluralType(t)) {
          return "\\array";
        }
        return t;
      })
      .distinct()
      .map(t -> getNormalizedTypeString(t, contextElement))
      .toList();
    // A size difference means at least one self entry was filtered out.
    boolean selfTypeSigned = declaredTypeWithoutSelf.size() != declaredType.size();
    if (selfTypeSigned) {
      return ContainerUtil.append(normalizedTypes, "self");
    }
    return normalizedTypes;
  }

  private static @NotNull String getNormalizedTypeString(@NotNull String typeString, @Nullable PsiElement contextElement) {
    // Without a context element the converted name is returned unshortened; with one, fully
    // qualified names are shortened relative to the enclosing import scope.
    typeString = PhpType.toString(typeString);
    if (contextElement == null) {
      return typeString;
    }

    final PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(contextElement);

    if (scopeForUseOperator != null && PhpLangUtil.isFqn(typeString)) {
      typeString = PhpCodeInsightUtil.createQualifiedName(scopeForUseOperator, typeString);
    }
    return typeString;
  }
}
