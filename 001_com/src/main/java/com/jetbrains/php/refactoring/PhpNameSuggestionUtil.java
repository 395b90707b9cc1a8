package com.jetbrains.php.refactoring;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Suggests names for variables, parameters, constants and files from what they hold: the type of a value, the call
 * or reference it comes from, the parameter it is passed to, the text of a string.
 */
public final class PhpNameSuggestionUtil {
  /**
   * Matched against the lowercased first word.
   */
  private static final Set<String> ACCESSOR_PREFIXES = Set.of("get", "set", "is", "has");

  private PhpNameSuggestionUtil() {
  }

  /**
   * Names made of the words of the reference's name, without an accessor prefix ("getUserName()" gives userName and
   * name).
   */
  @NotNull
  public static List<String> nameByReference(@NotNull PhpReference reference, @NotNull PhpNameStyle style) {
    String name = reference.getName();
    return name == null ? List.of() : namesOfWords(name, style);
  }

  /**
   * Names by the type of the element: a class gives its short name's words, an array of a class the plural of it;
   * primitive types give their own name only when {@code withPrimitives}.
   */
  @NotNull
  public static List<String> variableNameByType(@NotNull PhpTypedElement element, @NotNull Project project, boolean withPrimitives) {
    // A linked set keeps the first-found order and drops names suggested by several types.
    Set<String> names = new LinkedHashSet<>();
    for (String type : element.getType().global(project).getTypes()) {
      boolean plural = type.endsWith("[]");
      // Cuts at the first "[]", so "User[][]" also gives User, pluralized once.
      String baseType = plural ? type.substring(0, type.indexOf("[]")) : type;
      if (PhpType.isPrimitiveType(baseType)) {
        // A primitive type gives its name without a leading backslash.
        if (withPrimitives) names.add(StringUtil.trimStart(baseType, "\\"));
        continue;
      }
      // The part after the last backslash: \App\Model\User gives User.
      String shortName = baseType.substring(baseType.lastIndexOf('\\') + 1);
      for (String name : namesOfWords(shortName, PhpNameStyle.DECAPITALIZE)) {
        names.add(plural ? pluralize(name) : name);
      }
    }
    return PhpNameUtil.filterIdentifiers(names);
  }

  /**
   * Names by where the element is: the parameter it is passed to, the variable it is assigned to, or its own name
   * when it is a reference.
   */
  @NotNull
  public static List<String> variableNameByPlace(@NotNull PsiElement place) {
    Set<String> names = new LinkedHashSet<>();
    PsiElement parent = place.getParent();
    // Only when the call resolves to a function. Arguments are matched to parameters by position
    // and by identity; arguments beyond the parameters get no name.
    if (parent instanceof ParameterList parameterList && parameterList.getParent() instanceof ParameterListOwner owner
        && owner instanceof PsiReference ownerReference && ownerReference.resolve() instanceof Function function) {
      PsiElement[] arguments = parameterList.getParameters();
      for (int i = 0; i < arguments.length && i < function.getParameters().length; i++) {
        if (arguments[i] == place) names.add(function.getParameters()[i].getName());
      }
    }
    // Only when the element is the assigned value, not the variable being assigned.
    if (parent instanceof AssignmentExpression assignment && assignment.getValue() == place
        && assignment.getVariable() instanceof PhpNamedElement variable && variable.getName() != null) {
      names.add(variable.getName());
    }
    if (place instanceof PhpReference reference && reference.getName() != null) {
      names.addAll(namesOfWords(reference.getName(), PhpNameStyle.DECAPITALIZE));
    }
    return PhpNameUtil.filterIdentifiers(names);
  }

  /**
   * Names by the value: a call or reference gives the words of its name, "new" its class, a string its text.
   */
  @NotNull
  public static List<String> variableNameByValue(@NotNull PsiElement value) {
    if (value instanceof NewExpression newExpression && newExpression.getClassReference() != null) {
      return nameByReference(newExpression.getClassReference(), PhpNameStyle.DECAPITALIZE);
    }
    if (value instanceof PhpReference reference) {
      return nameByReference(reference, PhpNameStyle.DECAPITALIZE);
    }
    if (value instanceof StringLiteralExpression literal) {
      // A string's text is split into words, so "user name" gives userName and name.
      return PhpNameUtil.filterIdentifiers(PhpNameStyle.DECAPITALIZE.generateNames(words(literal.getContents())));
    }
    return List.of();
  }

  /**
   * Constant names (UPPER_SNAKE_CASE) made of the words of the string.
   */
  @NotNull
  public static List<String> constantNameByString(@NotNull StringLiteralExpression literal) {
    List<String> names = new ArrayList<>();
    for (String name : PhpNameStyle.DECAPITALIZE.withStyle(PhpNameStyle.Style.SNAKE_CASE).generateNames(words(literal.getContents()))) {
      // Locale.ROOT keeps the upper-casing independent of the default locale.
      names.add(name.toUpperCase(Locale.ROOT));
    }
    return PhpNameUtil.filterIdentifiers(names);
  }

  /**
   * File names by the declarations of the file (its classes first, then functions).
   */
  @NotNull
  public static List<String> fileNameByContent(@NotNull PhpFile file) {
    Set<String> names = new LinkedHashSet<>();
    for (PhpNamedElement element : file.getTopLevelDefs().values()) {
      // Two passes, so that all class names come before all function names.
      if (element instanceof com.jetbrains.php.lang.psi.elements.PhpClass) names.add(element.getName());
    }
    for (PhpNamedElement element : file.getTopLevelDefs().values()) {
      if (element instanceof Function) names.add(element.getName());
    }
    return new ArrayList<>(names);
  }

  /**
   * A parameter name for the argument: by its value, else by its type, else "param".
   */
  @NotNull
  public static String parameterNameByElement(@Nullable PsiElement element) {
    if (element != null) {
      List<String> names = variableNameByValue(element);
      if (names.isEmpty() && element instanceof PhpTypedElement typed) {
        names = variableNameByType(typed, element.getProject(), true);
      }
      // The first suggestion is the best one. A null element, or one that yields nothing, gives
      // "param".
      if (!names.isEmpty()) return names.get(0);
    }
    return "param";
  }

  private static List<String> namesOfWords(@NotNull String name, @NotNull PhpNameStyle style) {
    List<String> words = new ArrayList<>(PhpNameUtil.splitName(name));
    // The prefix is dropped only when a word remains after it, so a bare "get" still gives get.
    if (words.size() > 1 && ACCESSOR_PREFIXES.contains(StringUtil.toLowerCase(words.get(0)))) words.remove(0);
    return PhpNameUtil.filterIdentifiers(style.generateNames(words));
  }

  /**
   * The English plural of a name: "user" gives "users", "box" "boxes", "entity" "entities".
   */
  private static String pluralize(@NotNull String name) {
    // "class" gives "classes" and "box" "boxes".
    if (name.endsWith("s") || name.endsWith("x") || name.endsWith("ch") || name.endsWith("sh")) return name + "es";
    // A consonant before the "y" gives "ies" (entity → entities); a vowel keeps the plain "s" (key
    // → keys). A one-letter "y" gives "ys".
    if (name.length() > 1 && name.endsWith("y") && "aeiou".indexOf(name.charAt(name.length() - 2)) < 0) {
      return name.substring(0, name.length() - 1) + "ies";
    }
    return name + "s";
  }

  private static List<String> words(@NotNull String text) {
    List<String> words = new ArrayList<>();
    // Splits on runs of characters that are neither letters nor digits ("user-name id" gives user,
    // name, id); splitName then splits each part further.
    for (String part : text.split("[^\\p{L}\\p{N}]+")) {
      if (!part.isEmpty()) words.addAll(PhpNameUtil.splitName(part));
    }
    return words;
  }
}
