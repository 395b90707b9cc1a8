/*
 * Lists PHP language features, each with the first language level that has it and, for a few, the
 * level that dropped it. isSupportedBy checks a level against that half-open range, and
 * isSupported does so for the project's current level. The name and the error message are read
 * from PhpFrontBackBundle with keys derived from the constant's name, so renaming a constant
 * requires renaming its bundle keys too.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpFrontBackBundle;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Locale;

/**
 * A feature of the PHP language and the versions that have it: from the level it came with, up to
 * the level that removed it (if any).
 */
public enum PhpLanguageFeature {
  /**
   * Constants are kept in alphabetical order. No method of this enum depends on their ordinal or
   * declaration order.
   */
  ABSTRACT_FUNCTION_OVERRIDE(PhpLanguageLevel.PHP720, null),
  ABSTRACT_PRIVATE_TRAIT_METHODS(PhpLanguageLevel.PHP800, null),
  ANONYMOUS_CLASSES(PhpLanguageLevel.PHP700, null),
  ANONYMOUS_READONLY_CLASSES(PhpLanguageLevel.PHP830, null),
  ARBITRARY_STATIC_VARIABLE_INITIALIZERS(PhpLanguageLevel.PHP830, null),
  ARGUMENT_UNPACKING(PhpLanguageLevel.PHP560, null),
  ARRAY_DEREFERENCING(PhpLanguageLevel.PHP540, null),
  ARROW_FUNCTION_SYNTAX(PhpLanguageLevel.PHP740, null),
  ASYMMETRIC_VISIBILITY(PhpLanguageLevel.PHP840, null),
  ATTRIBUTES(PhpLanguageLevel.PHP800, null),
  ATTRIBUTE_OVERRIDE(PhpLanguageLevel.PHP830, null),
  BINARY_LITERAL(PhpLanguageLevel.PHP540, null),
  /**
   * A feature with a second level holds from the first level up to but not including the second.
   * CALL_TIME_PASS_BY_REFERENCE holds for PHP530 only, since PHP540.isLessThan(PHP540) is false.
   */
  CALL_TIME_PASS_BY_REFERENCE(PhpLanguageLevel.PHP530, PhpLanguageLevel.PHP540),
  CATCH_MULTIPLE(PhpLanguageLevel.PHP710, null),
  CLASS_CONSTANT_VISIBILITY(PhpLanguageLevel.PHP710, null),
  CLASS_MEMBER_ACCESS_ON_INSTANTIATION(PhpLanguageLevel.PHP540, null),
  CLASS_NAME_CONST(PhpLanguageLevel.PHP550, null),
  CLASS_NAME_LITERAL_ON_OBJECT(PhpLanguageLevel.PHP800, null),
  COALESCE_ASSIGN(PhpLanguageLevel.PHP740, null),
  COALESCE_OPERATOR(PhpLanguageLevel.PHP700, null),
  CONSTANTS_IN_TRAITS(PhpLanguageLevel.PHP820, null),
  CONSTANT_SCALAR_EXPRESSIONS(PhpLanguageLevel.PHP560, null),
  DOC_TEMPLATE_TAG(PhpLanguageLevel.PHP530, null),
  DYNAMIC_CLASS_CONSTANT(PhpLanguageLevel.PHP830, null),
  EMPTY_ANY_EXPRESSION(PhpLanguageLevel.PHP550, null),
  ENUM_CLASSES(PhpLanguageLevel.PHP810, null),
  EXPLICIT_OCTAL_LITERAL(PhpLanguageLevel.PHP810, null),
  EXPONENTIATION(PhpLanguageLevel.PHP560, null),
  FINALLY(PhpLanguageLevel.PHP550, null),
  FINAL_CLASS_CONSTANTS(PhpLanguageLevel.PHP810, null),
  FINAL_PROPERTY_PROMOTION(PhpLanguageLevel.PHP840, null),
  FIRST_CLASS_CALLABLE(PhpLanguageLevel.PHP810, null),
  FLEXIBLE_HEREDOCS(PhpLanguageLevel.PHP730, null),
  FOREACH_LIST(PhpLanguageLevel.PHP550, null),
  GENERATORS(PhpLanguageLevel.PHP550, null),
  GROUPED_USE(PhpLanguageLevel.PHP700, null),
  IMMEDIATE_DEREFERENCING(PhpLanguageLevel.PHP540, null),
  INTERSECTION_AND_UNION_IN_SAME_TYPE(PhpLanguageLevel.PHP820, null),
  INTERSECTION_TYPES(PhpLanguageLevel.PHP810, null),
  ITERABLE_TYPE_HINT(PhpLanguageLevel.PHP710, null),
  KEYWORD_NAMES(PhpLanguageLevel.PHP700, null),
  LIST_ASSIGN(PhpLanguageLevel.PHP710, null),
  LITERAL_IN_INSTANCEOF(PhpLanguageLevel.PHP730, null),
  LITERAL_IN_STATIC_CALL(PhpLanguageLevel.PHP540, null),
  MATCH_EXPRESSION(PhpLanguageLevel.PHP800, null),
  MIXED_TYPE_HINT(PhpLanguageLevel.PHP800, null),
  NAMED_ARGUMENTS(PhpLanguageLevel.PHP800, null),
  NAMESPACED_NAME_AS_SINGLE_TOKEN(PhpLanguageLevel.PHP800, null),
  NEGATIVE_NUMERIC_INDICES(PhpLanguageLevel.PHP710, null),
  NEW_IN_INIT(PhpLanguageLevel.PHP810, null),
  NEW_WITHOUT_PARENTHESES(PhpLanguageLevel.PHP840, null),
  NON_CAPTURING_CATCHES(PhpLanguageLevel.PHP800, null),
  NULLABLES(PhpLanguageLevel.PHP710, null),
  NULLSAFE_DEREFERENCING(PhpLanguageLevel.PHP800, null),
  NUMERIC_LITERALS_SEPARATORS(PhpLanguageLevel.PHP740, null),
  OBJECT_TYPE_HINT(PhpLanguageLevel.PHP720, null),
  PARENT_IN_CLOSURE(PhpLanguageLevel.PHP540, null),
  PROPERTY_HOOKS(PhpLanguageLevel.PHP840, null),
  PROPERTY_PROMOTION(PhpLanguageLevel.PHP800, null),
  READONLY_CLASSES(PhpLanguageLevel.PHP820, null),
  READONLY_PROPERTIES(PhpLanguageLevel.PHP810, null),
  RETURN_NEVER(PhpLanguageLevel.PHP810, null),
  RETURN_TYPES(PhpLanguageLevel.PHP700, null),
  RETURN_VOID(PhpLanguageLevel.PHP710, null),
  SCALAR_TYPE_HINTS(PhpLanguageLevel.PHP700, null),
  SELF_IN_CLOSURE(PhpLanguageLevel.PHP540, null),
  SHORT_ARRAY_SYNTAX(PhpLanguageLevel.PHP540, null),
  SPACESHIP_OPERATOR(PhpLanguageLevel.PHP700, null),
  SPREAD_OPERATOR_IN_ARRAY(PhpLanguageLevel.PHP740, null),
  STANDALONE_NULL_FALSE(PhpLanguageLevel.PHP820, null),
  STATIC_IN_CLOSURE(PhpLanguageLevel.PHP540, null),
  STATIC_RETURN_TYPE_HINT(PhpLanguageLevel.PHP800, null),
  THIS_IN_CLOSURE(PhpLanguageLevel.PHP540, null),
  THROW_EXPRESSION(PhpLanguageLevel.PHP800, null),
  TRAILING_COMMA_IN_CLOSURE_USE_LIST(PhpLanguageLevel.PHP800, null),
  TRAILING_COMMA_IN_FUNCTION_CALL(PhpLanguageLevel.PHP730, null),
  TRAILING_COMMA_IN_PARAMETER_LIST(PhpLanguageLevel.PHP800, null),
  TRAITS(PhpLanguageLevel.PHP540, null),
  TRUE_TYPE(PhpLanguageLevel.PHP820, null),
  TYPED_CLASS_CONSTANTS(PhpLanguageLevel.PHP830, null),
  TYPED_PROPERTIES(PhpLanguageLevel.PHP740, null),
  UNIFORM_VARIABLE_SYNTAX(PhpLanguageLevel.PHP700, null),
  UNION_TYPES(PhpLanguageLevel.PHP800, null),
  USE_FUNCTION_AND_CONST(PhpLanguageLevel.PHP560, null),
  VARIADIC_FUNCTIONS(PhpLanguageLevel.PHP560, null),
  /**
   * The VAR_BREAK_ and VAR_CONTINUE_ features likewise hold for PHP530 only.
   */
  VAR_BREAK_ARGUMENT(PhpLanguageLevel.PHP530, PhpLanguageLevel.PHP540),
  VAR_BREAK_ZERO_ARGUMENT(PhpLanguageLevel.PHP530, PhpLanguageLevel.PHP540),
  VAR_CONTINUE_ARGUMENT(PhpLanguageLevel.PHP530, PhpLanguageLevel.PHP540),
  VAR_CONTINUE_ZERO_ARGUMENT(PhpLanguageLevel.PHP530, PhpLanguageLevel.PHP540);

  /**
   * Inclusive lower bound of the supported range.
   */
  private final PhpLanguageLevel mySince;
  /**
   * Exclusive upper bound. Null means the feature was never removed, so every level from mySince
   * up has it.
   */
  private final @Nullable PhpLanguageLevel myRemovedIn;

  PhpLanguageFeature(@NotNull PhpLanguageLevel since, @Nullable PhpLanguageLevel removedIn) {
    mySince = since;
    myRemovedIn = removedIn;
  }

  /**
   * The first level with the feature. A removal level is not reflected here.
   */
  public @NotNull PhpLanguageLevel getMinimumLevel() {
    return mySince;
  }

  public boolean isSupportedBy(@NotNull PhpLanguageLevel level) {
    // Relies on PhpLanguageLevel comparing by declaration order. For ATTRIBUTES (PHP800, null),
    // PHP740 fails isAtLeast and PHP810 passes, while for FINALLY every level from PHP550 on
    // passes.
    return level.isAtLeast(mySince) && (myRemovedIn == null || level.isLessThan(myRemovedIn));
  }

  /** Whether the project's language level has the feature. */
  public boolean isSupported(@Nullable Project project) {
    // A null project is passed on to PhpLanguageLevel.current, which accepts it.
    return isSupportedBy(PhpLanguageLevel.current(project));
  }

  /** The feature's name: the message "PhpLanguageFeature.<its constant in lower case, words split by dots>". */
  public @Nls @NotNull String getName() {
    return PhpFrontBackBundle.message("PhpLanguageFeature." + name().toLowerCase(Locale.ROOT).replace('_', '.'));
  }

  /** What a language level without the feature reports: the levels that have it. */
  public @Nls @NotNull String getNotSupportedErrorMessage() {
    // Features still present get not.supported with the name and first version, such as "8.0" for
    // MATCH_EXPRESSION. Removed ones get supported.between with both bounds, such as "5.3" and
    // "5.4" for VAR_BREAK_ARGUMENT.
    return myRemovedIn == null
           ? PhpFrontBackBundle.message("PhpLanguageFeature.not.supported", getName(), mySince.getVersionString())
           : PhpFrontBackBundle.message("PhpLanguageFeature.supported.between", getName(), mySince.getVersionString(),
                                        myRemovedIn.getVersionString());
  }
}
